package com.quavovo.hsing.clan;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quavovo.hsing.AppHost;
import com.quavovo.hsing.activity.ClanPeopleActivity;
import com.quavovo.hsing.activity.ClanSpaceActivity;
import com.quavovo.hsing.activity.MainActivity;
import com.quavovo.hsing.activity.SessionClanActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.ClanStore;
import java.util.function.BooleanSupplier;

/**
 * Alice, in no clan, finds Taipei Singers by name and applies; Bob, its leader, accepts from his
 * clan notices; the member list shows the three with their roles; Bob makes Alice an admin, then
 * removes her and she is gone from the list.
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
		ClanSteps.until(host, new BooleanSupplier() { @Override public boolean getAsBoolean() { return ClanSteps.texts(host).contains("Taipei Singers"); } });
		host.tapText("Taipei Singers");
		ClanSteps.until(host, new BooleanSupplier() { @Override public boolean getAsBoolean() { return host.top() instanceof ClanSpaceActivity && ClanSteps.shows(host, "clan_page_apply_btn"); } });
		host.tap("clan_page_apply_btn");
		ClanSteps.until(host, new BooleanSupplier() { @Override public boolean getAsBoolean() { return ClanSteps.texts(host).contains("Already applied"); } });
		host.tap("confirm_dialog_positive");
		assertTrue(taipei.applicants.contains(100001));

		// Bob accepts from his clan notices.
		host.switchTo("987654321", "bob12345");
		host.tapText("Messages");
		ClanSteps.until(host, new BooleanSupplier() { @Override public boolean getAsBoolean() { return ClanSteps.texts(host).contains("Alice applies to join Taipei Singers"); } });
		host.tapText("Alice applies to join Taipei Singers");
		ClanSteps.until(host, new BooleanSupplier() { @Override public boolean getAsBoolean() { return host.top() instanceof SessionClanActivity && ClanSteps.shows(host, "msg_list_item_answer_agree_btn"); } });
		host.tap("msg_list_item_answer_agree_btn");
		ClanSteps.until(host, new BooleanSupplier() { @Override public boolean getAsBoolean() { return taipei.members.containsKey(100001); } });

		// The member list shows the three with their roles.
		while (!(host.top() instanceof MainActivity)) host.back();
		ClanSteps.openClanTab(host);
		ClanSteps.until(host, new BooleanSupplier() { @Override public boolean getAsBoolean() { return ClanSteps.shows(host, "my_clan_rl"); } });
		host.tap("my_clan_rl");
		ClanSteps.until(host, new BooleanSupplier() { @Override public boolean getAsBoolean() { return host.top() instanceof ClanSpaceActivity && ClanSteps.shows(host, "clan_page_member_ll"); } });
		if (ClanSteps.shows(host, "sign_tv")) host.back();
		host.tap("clan_page_member_ll");
		ClanSteps.until(host, new BooleanSupplier() { @Override public boolean getAsBoolean() { return host.top() instanceof ClanPeopleActivity && ClanSteps.texts(host).contains("Alice"); } });
		String list = ClanSteps.texts(host);
		// Leader heading and Bob, the admins' heading and Chen, then the members' heading and Alice.
		int leader = list.indexOf("Shaikh\n"), bob = list.indexOf("Bob"), admins = list.indexOf("Shaikh2(1)"), chen = list.indexOf("Chen"), members = list.indexOf("Member(1)"), alice = list.indexOf("Alice");
		assertTrue(list, leader >= 0 && leader < bob && bob < admins && admins < chen && chen < members && members < alice);

		// Bob makes Alice an admin: she moves under the admins' heading.
		host.tapText("Alice");
		host.tapText("Set leader2");
		ClanSteps.until(host, new BooleanSupplier() { @Override public boolean getAsBoolean() { return taipei.admins.contains(100001); } });
		ClanSteps.until(host, new BooleanSupplier() { @Override public boolean getAsBoolean() { return "Set leader2 success".equals(AppHost.toast()); } });
		list = ClanSteps.texts(host);
		assertTrue(list, list.indexOf("Shaikh2(2)") < list.indexOf("Alice") && !list.contains("Member(1)"));

		// Bob removes Alice: she is gone from the list and from the clan.
		host.tapText("Alice");
		host.tapText("Remove user");
		host.tap("confirm_dialog_positive");
		ClanSteps.until(host, new BooleanSupplier() { @Override public boolean getAsBoolean() { return !taipei.members.containsKey(100001); } });
		ClanSteps.until(host, new BooleanSupplier() { @Override public boolean getAsBoolean() { return "Remove member success".equals(AppHost.toast()); } });
		assertFalse(ClanSteps.texts(host).contains("Alice"));
		assertTrue(ClanSteps.texts(host).contains("Chen"));
	}
}
