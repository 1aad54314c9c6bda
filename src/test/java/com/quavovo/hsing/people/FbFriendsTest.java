package com.quavovo.hsing.people;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.facebook.FacebookActivity;
import com.quavovo.hsing.AppHost;
import com.quavovo.hsing.activity.InviteFbFriend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.Backend;

/**
 * J15, friends from Facebook: those with an account not followed yet are listed to follow, the others
 * counted to invite; following one is kept; an invite needs Messenger, which this device lacks. An
 * expired authorisation is renewed by a new Facebook login.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class FbFriendsTest {
	private final AppHost host = AppHost.withStandIns();

	@Test
	public void facebookFriendsAreFollowedAndInvited() {
		host.logIn("912345678", "alice123");
		People.openFriends(host);
		// Facebook no longer takes the token the backend keeps: "Auth now" logs in to Facebook again.
		Backend.state().account(100001).fbTokenExpired = true;
		host.tap("activity_search_friend_share_fb");
		assertEquals(InviteFbFriend.class, host.top().getClass());
		assertTrue(host.waitText("Your Facebook authorization has expired", 5000));
		host.tap("fragment_find_fb_action_btn");
		assertEquals(FacebookActivity.class, host.top().getClass());
		host.type("com_facebook_login_name", "Alice Lin");
		host.tap("com_facebook_login_continue");
		assertTrue(host.waitText("Evan", 5000));
		String shown = AppHost.texts(host.screen());
		assertTrue(shown.contains("Fb friendEvan Ho"));
		assertFalse(shown.contains("Bob")); // followed already
		assertTrue(shown.contains("1Find friend invite section")); // Grace has no account

		host.tap("fb_friend_item_action_tv");
		assertTrue(host.waitText("Already focus", 5000));

		host.tap("list_item_contacts_action_tv");
		assertTrue(host.waitToast("Messenger uninstalled", 3000));
	}
}
