/*
 * Goes from Bob's work Blue Sky to his user page and checks that its works list holds only his
 * public work and that its album grid shows two photos. It then returns to the main screen and
 * opens the own page from the Me tab. There, the follow button leads to the own profile editor,
 * where the nick is changed. An empty nick leaves the editor on top. "AliceSings" is saved and
 * must then show on the profile screen, the own page and the Me tab's view.
 */
package com.quavovo.hsing.people;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quavovo.hsing.AppHost;
import com.quavovo.hsing.activity.EditActivity;
import com.quavovo.hsing.activity.MainActivity;
import com.quavovo.hsing.activity.UserInfoActivity;
import com.quavovo.hsing.activity.UserSpaceActivity;
import com.quavovo.hsing.fragment.MeFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import android.view.View;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * J14: a singer's page shows his public works and his album; a new nick typed in the own profile
 * editor shows on the own page and the Me tab; an empty one is refused.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class UserSpaceTest {
	private final AppHost host = AppHost.withStandIns();

	@Test
	public void aUserPageShowsWorksAndAlbumAndANewNickShows() {
		People.openBlueSky(host);
		host.tap("friends_song_avatar");
		assertEquals(UserSpaceActivity.class, host.top().getClass());
		// His public work shows; his private one does not.
		assertTrue(host.waitTextIn("fragment_user_works_lv", "Blue Sky", 5000));
		// Only the works list is searched, so text elsewhere on the page cannot affect the check
		// for the private work.
		assertFalse(AppHost.texts(host.find("fragment_user_works_lv")).contains("Rainy Days"));
		assertTrue(AppHost.texts(host.screen()).contains("Bob"));
		host.tapText("Album");
		assertTrue(host.waitFor(new BooleanSupplier() {
			@Override
			public boolean getAsBoolean() {
				// Only views with the photo id are counted, so other children of the grid do not
				// add to the count, and the wait ends when exactly two are present.
				return AppHost.views(host.find("fragment_user_album_album_gridView"),
					new Predicate<View>() { @Override public boolean test(View v) { return v.getId() == com.cwj.hsing.R.id.grid_item_album_photo_iv; } }).size() == 2;
			}
		}, 5000));

		host.back();
		host.back();
		assertTrue(host.waitTop(MainActivity.class, 3000));
		People.tapTab(host, MeFragment.class);
		host.tap("fragment_me_info");
		assertEquals(UserSpaceActivity.class, host.top().getClass());
		// On the user's own page, this button opens UserInfoActivity instead of following anyone.
		host.tap("user_space_follow_btn");
		assertEquals(UserInfoActivity.class, host.top().getClass());
		host.tap("activity_user_info_nick_layout");
		assertEquals(EditActivity.class, host.top().getClass());
		host.type("edit_content_et", "");
		host.tap("edit_save_btn");
		// The short idle lets the refused save run before the check that the editor is still the
		// top screen.
		host.idle(500);
		assertEquals(EditActivity.class, host.top().getClass());
		host.type("edit_content_et", "AliceSings");
		host.tap("edit_save_btn");
		assertTrue(host.waitTop(UserInfoActivity.class, 5000));
		assertTrue(host.waitText("AliceSings", 5000));
		host.back();
		assertTrue(host.waitTop(UserSpaceActivity.class, 3000));
		// The own page is checked after going back, which shows that the saved nick reaches
		// screens opened before the edit.
		assertTrue(host.waitText("AliceSings", 5000));
		host.back();
		assertTrue(host.waitTop(MainActivity.class, 3000));
		// (the Me tab's window, under the day's sign-in dialog)
		assertTrue(host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return AppHost.texts(host.page(MeFragment.class).getView()).contains("AliceSings"); } }, 5000));
	}
}
