package com.quavovo.hsing.people;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quavovo.hsing.AppHost;
import com.quavovo.hsing.activity.BlackListActivity;
import com.quavovo.hsing.activity.MainActivity;
import com.quavovo.hsing.activity.SearchFriendActivity;
import com.quavovo.hsing.activity.UserSpaceActivity;
import com.quavovo.hsing.fragment.HomeFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.Backend;
import standin.State;
import java.util.function.BooleanSupplier;

/**
 * J15: following a user puts his works in the feed and unfollowing takes them out; the black list takes
 * him from his page and lets him go from the black list screen; a fan is followed back from the fans list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class FollowTest {
	private static final int ALICE = 100001, CHEN = 100003, DEWI = 100004;
	private final AppHost host = AppHost.withStandIns();

	@Test
	public void followUnfollowAndBlackList() {
		host.logIn("912345678", "alice123");
		State s = Backend.state();
		assertTrue(host.waitText("Blue Sky", 5000));
		assertFalse(AppHost.texts(host.screen()).contains("Night Train"));

		// Alice's fans list: following Dewi back there turns her row to "Each focus" with her 1 fan;
		// unfollowing her there turns it back.
		People.tapTab(host, com.quavovo.hsing.fragment.MeFragment.class);
		host.tap("fragment_me_fans_ll");
		assertTrue(host.waitText("Dewi", 5000));
		People.tapInRow(host, "Dewi", com.cwj.hsing.R.id.search_userinfo_item_action_tv);
		dewiRowShows("Each focus", "Fans num1");
		People.tapInRow(host, "Dewi", com.cwj.hsing.R.id.search_userinfo_item_action_tv);
		host.tap("confirm_dialog_positive");
		dewiRowShows("Add focus", "Fans num0");
		host.back();

		// Friends to find (the Messages tab's menu) -> Chen's page -> Follow.
		People.openFriends(host);
		assertEquals(SearchFriendActivity.class, host.top().getClass());
		assertTrue(host.waitText("Chen", 5000));
		host.tapText("Chen");
		assertEquals(UserSpaceActivity.class, host.top().getClass());
		assertTrue(host.waitText("Fans 0", 5000));
		host.tap("user_space_follow_btn");
		assertTrue(host.waitText("Fans 1", 5000));

		// His work comes into the feed.
		host.back();
		host.back();
		feedShows("Night Train", true);

		// Unfollow (his page from his work's page) undoes both.
		People.tapInRow(host, "Night Train", com.cwj.hsing.R.id.song_friends_layout);
		host.tap("friends_song_avatar");
		assertEquals(UserSpaceActivity.class, host.top().getClass());
		assertTrue(host.waitText("Following", 5000));
		host.tap("user_space_follow_btn");
		assertTrue(host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return !s.fanList(CHEN).contains(ALICE); } }, 5000));

		// The black list: add from his page, remove on the black list screen.
		host.tap("user_space_black_btn");
		assertTrue(host.waitTextIn("user_space_black_btn", "Remove black", 5000));
		host.back();
		host.back();
		feedShows("Night Train", false);
		People.tapTab(host, com.quavovo.hsing.fragment.MeFragment.class);
		host.tap("fragment_me_set_ll");
		host.tap("activity_setting_black_layout");
		assertEquals(BlackListActivity.class, host.top().getClass());
		assertTrue(host.waitText("Chen", 5000));
		host.tap("black_item_remove_btn", 1);
		assertTrue(host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return !s.isBlacked(ALICE, CHEN); } }, 5000));

		// Following a blacked user offers to remove him from the black list first: cancelled for
		// Chen, confirmed for Dewi, it lets Dewi go and keeps Chen.
		host.back();
		host.back();
		assertTrue(host.waitTop(MainActivity.class, 3000));
		People.openFriends(host);
		for (String nick : new String[] {"Chen", "Dewi"}) {
			assertTrue(host.waitText(nick, 5000));
			host.tapText(nick);
			assertEquals(UserSpaceActivity.class, host.top().getClass());
			host.tap("user_space_black_btn");
			assertTrue(host.waitTextIn("user_space_black_btn", "Remove black", 5000));
			host.back();
		}
		assertEquals(SearchFriendActivity.class, host.top().getClass());
		People.tapInRow(host, "Chen", com.cwj.hsing.R.id.search_userinfo_item_action_tv);
		assertTrue(host.waitShown("confirm_dialog_negative", 5000));
		host.tap("confirm_dialog_negative");
		People.tapInRow(host, "Dewi", com.cwj.hsing.R.id.search_userinfo_item_action_tv);
		assertTrue(host.waitShown("confirm_dialog_positive", 5000));
		host.tap("confirm_dialog_positive");
		assertTrue(host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return !s.isBlacked(ALICE, DEWI); } }, 5000));
		assertTrue(s.isBlacked(ALICE, CHEN));

		// Chen opens Bob (1 fan) from the friends to find, follows and unfollows him: back in the
		// list, Bob's row shows his 1 fan again.
		host.switchTo("933111222", "chen2024");
		People.openFriends(host);
		assertTrue(host.waitText("Fans num1", 5000));
		host.tapText("Bob");
		assertEquals(UserSpaceActivity.class, host.top().getClass());
		host.tap("user_space_follow_btn");
		assertTrue(host.waitText("Fans 2", 5000));
		host.tap("user_space_follow_btn");
		assertTrue(host.waitText("Fans 1", 5000));
		host.back();
		assertEquals(SearchFriendActivity.class, host.top().getClass());
		assertTrue(host.waitText("Fans num1", 5000));
	}

	/** Waits until Dewi's row in the list shows both texts. */
	private void dewiRowShows(final String action, final String fans) {
		assertTrue(host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() {
			String row = AppHost.texts(People.row(host, "Dewi"));
			return row.contains(action) && row.contains(fans);
		} }, 5000));
	}

	/** Pulls the feed down and waits until it shows (or no longer shows) a work. */
	private void feedShows(String work, boolean shown) {
		assertTrue(host.waitTop(MainActivity.class, 3000));
		People.tapTab(host, HomeFragment.class);
		host.page(HomeFragment.class).onRefresh();
		assertTrue(host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return AppHost.texts(host.screen()).contains(work) == shown; } }, 5000));
	}
}
