package com.quavovo.hsing.people;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quavovo.hsing.AppHost;
import com.quavovo.hsing.activity.EditActivity;
import com.quavovo.hsing.activity.UserSpaceActivity;
import com.quavovo.hsing.fragment.MeFragment;
import com.quavovo.hsing.ui.songfriends.FriendsSongActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

/**
 * J13, the own works: a pinned work comes first and is unpinned (pinning needs VIP); the work page's
 * More menu modifies its description and deletes it; a launched chorus is deleted from the list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class WorkMenuTest {
	private final AppHost host = AppHost.withStandIns();

	@Test
	public void ownWorksAreUnpinnedModifiedAndDeleted() {
		// Her page's works list: a pinned work comes first and is unpinned; pinning needs VIP.
		People.work(300003).addProperty("stick", 1);
		host.logIn("912345678", "alice123");
		People.tapTab(host, MeFragment.class);
		host.tap("fragment_me_info");
		assertEquals(UserSpaceActivity.class, host.top().getClass());
		assertTrue(host.waitTextIn("fragment_user_works_lv", "Moonlight Serenade", 5000));
		String list = AppHost.texts(host.find("fragment_user_works_lv"));
		assertTrue(list.indexOf("Little Love Song") < list.indexOf("Moonlight Serenade"));
		assertTrue(list.contains("Cancel be top"));
		host.tap("song_friends_be_top");
		host.tap("confirm_dialog_positive");
		assertTrue(host.waitToast("Cancel be top success", 3000));
		assertTrue(host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return !AppHost.texts(host.find("fragment_user_works_lv")).contains("Cancel be top"); } }, 5000));
		host.tap("song_friends_be_top");
		assertTrue(AppHost.texts(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Vip top tip"));
		assertEquals(0, People.sent("setStickSong"));
		host.back();

		// The work page of Moonlight Serenade: More modifies the description, then deletes it.
		host.tapText("Moonlight Serenade");
		assertEquals(FriendsSongActivity.class, host.top().getClass());
		host.tap("frd_img_re"); // repeat, so the page stays on this work
		assertTrue(host.waitText("My first cover", 5000));
		host.tap("more_tv");
		host.tapText("Work more modify description");
		assertEquals(EditActivity.class, host.top().getClass());
		host.type("edit_content_et", "Live at the park");
		host.tap("edit_save_btn");
		assertTrue(host.waitTop(FriendsSongActivity.class, 5000));
		assertTrue(host.waitTextIn("friends_song_desc", "Live at the park", 3000));

		host.tap("more_tv");
		host.tapText("Delete");
		host.tap("confirm_dialog_positive");
		assertTrue(host.waitTop(UserSpaceActivity.class, 5000));
		assertTrue(host.waitToast("Delete success", 3000));
		assertTrue(host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return !AppHost.texts(host.find("fragment_user_works_lv")).contains("Moonlight Serenade"); } }, 5000));

		// Bob's works list holds his launched chorus, Little Love Song: its delete closes the loading dialog.
		host.switchTo("987654321", "bob12345");
		People.tapTab(host, MeFragment.class);
		host.tap("fragment_me_info");
		assertTrue(host.waitTextIn("fragment_user_works_lv", "Little Love Song", 5000));
		People.tapInRow(host, "Little Love Song", com.cwj.hsing.R.id.song_friends_delete);
		host.tap("confirm_dialog_positive");
		assertTrue(host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return !AppHost.texts(host.find("fragment_user_works_lv")).contains("Little Love Song"); } }, 5000));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}
}
