package com.quavovo.hsing.people;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.quavovo.hsing.AppHost;
import com.quavovo.hsing.activity.InviteContactFriend;
import com.quavovo.hsing.activity.SearchFriendActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * J15, friends from the address book: contacts with an account not followed yet are listed to follow,
 * the others to invite by SMS; following one is kept.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class FindFriendsTest {
	private final AppHost host = AppHost.withStandIns();

	@Test
	public void contactsWithAnAccountAreFollowedAndTheOthersInvited() {
		device.Contacts.add("Bob", "0987 654 321"); // followed already: not listed
		device.Contacts.add("Chen", "0933 111 222");
		device.Contacts.add("Mom", "0911-000-222");
		host.logIn("912345678", "alice123");
		People.openFriends(host);
		assertEquals(SearchFriendActivity.class, host.top().getClass());
		host.tap("activity_search_friend_share_contact");
		assertEquals(InviteContactFriend.class, host.top().getClass());
		// The count is taken before the action button so that the test shows the contacts go to
		// the backend only after the user asks.
		assertEquals(0, People.sent("get_friend_by_mobile"));
		host.tap("fragment_find_contacts_action_btn");
		assertTrue(host.waitText("Chen", 5000));
		String shown = AppHost.texts(host.screen());
		assertTrue(shown, shown.contains("1Find friend add section") && shown.contains("1Find friend invite section") && shown.contains("Mom") && !shown.contains("Bob"));

		host.tap("list_item_contacts_hsing_action_tv");
		assertTrue(host.waitText("Already focus", 5000));

		// The click is made directly instead of through host.tap, so the started activity is still
		// queued for getNextStartedActivity on the next line.
		host.find("list_item_contacts_action_tv").performClick(); // read before the host follows it
		Intent sms = org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		// Mom's number is stored as "0911-000-222", and the intent carries it with the dashes
		// removed: smsto:0911000222.
		assertEquals("smsto:0911000222", sms.getDataString());
	}
}
