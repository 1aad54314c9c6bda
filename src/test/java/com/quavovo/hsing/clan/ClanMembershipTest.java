package com.quavovo.hsing.clan;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quavovo.hsing.AppHost;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.activity.ClanPeopleActivity;
import com.quavovo.hsing.activity.ClanSpaceActivity;
import com.quavovo.hsing.activity.MainActivity;
import com.quavovo.hsing.activity.SessionClanActivity;
import com.quavovo.hsing.database.SessionStore;
import com.quavovo.hsing.model.SessionItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.function.BooleanSupplier;

import standin.ClanStore;

/**
 * Alice applies to Taipei Singers; Bob, its leader, accepts from his clan notices; the member list
 * shows roles; Bob makes Alice an admin, then removes her, and takes Chen's admin role; the headings
 * count each role.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class ClanMembershipTest {

	@Test
	public void applyAcceptSetAdminAndRemove() {
		AppHost host = AppHost.withStandIns();
		host.logIn("912345678", "alice123");
		ClanStore.Clan taipei = ClanSteps.clan("Taipei Singers");

		// Alice finds Taipei Singers by name and applies.
		ClanSteps.openClanTab(host);
		host.tapText("Search clan");
		host.type("editText", "taipei");
		host.tapText("Search");
		assertTrue(host.waitText("Taipei Singers", 15000));
		host.tapText("Taipei Singers");
		assertTrue(host.waitTop(ClanSpaceActivity.class, 15000) && host.waitShown("clan_page_apply_btn", 15000));
		host.tap("clan_page_apply_btn");
		assertTrue(host.waitText("Already applied", 15000));
		host.tap("confirm_dialog_positive");

		// Bob accepts from his clan notices.
		host.switchTo("987654321", "bob12345");
		host.tapText("Messages");
		assertTrue(host.waitText("Alice applies to join Taipei Singers", 15000));
		host.tapText("Alice applies to join Taipei Singers");
		assertTrue(host.waitTop(SessionClanActivity.class, 15000) && host.waitShown("msg_list_item_answer_agree_btn", 15000));
		host.tap("msg_list_item_answer_agree_btn");
		assertTrue(host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return taipei.members.containsKey(100001); } }, 15000));

		// Bob deletes the answered notice (long press, Yes): it leaves the list and, his only clan
		// notice, his Messages.
		host.find("session_clan_item").performLongClick();
		host.tap("confirm_dialog_positive");
		assertTrue(host.waitShown("empty", 15000));
		// As a person would, Bob goes back once the delete, done off the main thread, has reached his
		// sessions (clan type 94).
		assertTrue(host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { for (SessionItem s : SessionStore.getInstance(HSingApplication.getInstance()).getNonHiSessions()) if (s.mType == 94) return false; return true; } }, 15000));
		host.back();
		assertTrue(host.waitTop(MainActivity.class, 15000));
		assertTrue(host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return !AppHost.texts(host.screen()).contains("Alice applies to join Taipei Singers"); } }, 15000));

		// The member list shows the three with their roles.
		while (!(host.top() instanceof MainActivity)) host.back();
		ClanSteps.openClanTab(host);
		assertTrue(host.waitShown("my_clan_rl", 15000));
		host.tap("my_clan_rl");
		assertTrue(host.waitTop(ClanSpaceActivity.class, 15000) && host.waitShown("clan_page_member_ll", 15000));
		if (host.shows("sign_tv")) host.back();
		host.tap("clan_page_member_ll");
		assertTrue(host.waitTop(ClanPeopleActivity.class, 15000) && host.waitText("Alice", 15000));
		String list = AppHost.texts(host.screen());
		// Leader heading and Bob, the admins' heading and Chen, then the members' heading and Alice.
		int leader = list.indexOf("Shaikh\n"), bob = list.indexOf("Bob"), admins = list.indexOf("Shaikh2(1)"), chen = list.indexOf("Chen"), members = list.indexOf("Member(1)"), alice = list.indexOf("Alice");
		assertTrue(list, leader >= 0 && leader < bob && bob < admins && admins < chen && chen < members && members < alice);

		// Bob makes Alice an admin: she moves under the admins' heading.
		host.tapText("Alice");
		host.tapText("Set leader2");
		assertTrue(host.waitToast("Set leader2 success", 15000));
		list = AppHost.texts(host.screen());
		assertTrue(list, list.indexOf("Shaikh2(2)") < list.indexOf("Alice") && !list.contains("Member(1)"));

		// Bob removes Alice: she is gone from the list.
		host.tapText("Alice");
		host.tapText("Remove user");
		host.tap("confirm_dialog_positive");
		assertTrue(host.waitToast("Remove member success", 15000));
		list = AppHost.texts(host.screen());
		assertFalse(list, list.contains("Alice"));
		// Chen is the one admin left, and no member.
		assertTrue(list, list.contains("Chen") && list.contains("Shaikh2(1)") && list.contains("Member(0)"));

		// Bob takes Chen's admin role: no admin is left, and Chen is listed once, as the member.
		host.tapText("Chen");
		host.tapText("Remove leader2");
		host.tap("confirm_dialog_positive");
		assertTrue(host.waitToast("Remove leader2 success", 15000));
		list = AppHost.texts(host.screen());
		assertTrue(list, list.indexOf("Shaikh2(0)") < list.indexOf("Member(1)") && list.indexOf("Member(1)") < list.indexOf("Chen") && list.indexOf("Chen") == list.lastIndexOf("Chen"));
	}
}
