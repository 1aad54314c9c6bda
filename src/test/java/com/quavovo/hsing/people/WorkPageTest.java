package com.quavovo.hsing.people;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import com.quavovo.hsing.AppHost;
import com.quavovo.hsing.activity.GiftListActivity;
import com.quavovo.hsing.activity.MyGiftActivity;
import com.quavovo.hsing.activity.UserSpaceActivity;
import com.quavovo.hsing.ui.songfriends.FriendsSongActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import java.util.function.BooleanSupplier;

/**
 * J13: a work from the feed, its gift list empty at first ("No data"), takes a comment (not an empty
 * one) and a free flower (once a day); a gift is counted, listed with its giver, and shown among the
 * singer's gifts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class WorkPageTest {
	private final AppHost host = AppHost.withStandIns();

	@Test
	public void aWorkTakesACommentAFlowerAndAGift() {
		People.openBlueSky(host);
		assertEquals(FriendsSongActivity.class, host.top().getClass());
		assertTrue(host.waitText("Sing it again please", 5000));
		// No gift yet: its gift list says so.
		host.tap("friends_song_gift_tv");
		assertTrue(host.waitTop(GiftListActivity.class, 5000));
		assertTrue(host.waitTextIn("gift_list_no_data", "No data", 5000));
		host.back();

		// An empty comment never leaves the app; a real one is kept and shown.
		host.type("friends_song_comment_et", "   ");
		host.tap("friends_song_send_tv");
		host.type("friends_song_comment_et", "What a song");
		host.tap("friends_song_send_tv");
		assertTrue(host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return ((android.widget.TextView) host.find("friends_song_comment_et")).length() == 0; } }, 5000));
		assertTrue(AppHost.texts(host.find("friends_song_comment_rv")).contains("What a song"));
		assertTrue(AppHost.texts(host.screen()).contains("Comment 3"));
		assertEquals(1, People.sent("PostComment"));
		// A smile code cut short (no closing "]") shows as typed, once.
		host.type("friends_song_comment_et", "Ten stars [smile=10");
		host.tap("friends_song_send_tv");
		assertTrue(host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return AppHost.texts(host.find("friends_song_comment_rv")).contains("Ten stars [smile=10"); } }, 5000));
		assertFalse(AppHost.texts(host.find("friends_song_comment_rv")).contains("Ten stars Ten stars"));

		// The free flower (the like): once a day.
		host.tap("friends_song_flower_tv");
		assertTrue(host.waitText("Flower 1", 5000));
		host.tap("friends_song_flower_tv");
		assertTrue(host.waitToast("Error 10007", 5000));
		assertTrue(AppHost.texts(host.screen()).contains("Flower 1"));

		// A Lollipop (10 coins) from the gift panel.
		host.tap("friends_song_send_gift_tv");
		assertTrue(host.waitSeen("Lollipop", 5000));
		host.tapText("Lollipop");
		host.tap("bottom_layout_send_gift_tv");
		assertTrue(host.waitText("Gift 5", 5000));
		host.tap("friends_song_gift_tv");
		assertTrue(host.waitText("Alice", 5000));
		assertTrue(AppHost.texts(host.screen()).contains("Charm total"));
		host.back();

		// The singer's gifts, from his space: the Lollipop is among them.
		host.tap("friends_song_avatar");
		assertEquals(UserSpaceActivity.class, host.top().getClass());
		assertTrue(host.waitText("Achievements", 5000));
		host.tapText("Achievements");
		assertTrue(host.waitShown("gift_content_rlayout", 5000));
		int icons = ((ViewGroup) host.find("gift_content_rlayout")).getChildCount();
		host.tap("gift_rlayout");
		assertEquals(MyGiftActivity.class, host.top().getClass());
		assertTrue(host.waitText("\u00d71\nLollipop\n", 5000));
		// The gift list loaded there reaches the achievements too: their icons are redrawn, not added.
		host.back();
		assertEquals(icons, ((ViewGroup) host.find("gift_content_rlayout")).getChildCount());
	}
}
