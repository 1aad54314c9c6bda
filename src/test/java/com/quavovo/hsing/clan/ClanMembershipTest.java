package com.quavovo.hsing.clan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.quavovo.hsing.AppHost;
import com.quavovo.hsing.StandIns;
import com.quavovo.hsing.activity.ClanPeopleActivity;
import com.quavovo.hsing.activity.ClanSpaceActivity;
import com.quavovo.hsing.activity.MainActivity;
import com.quavovo.hsing.activity.SessionClanActivity;
import com.quavovo.hsing.activity.EditActivity;
import com.quavovo.hsing.activity.EditClanActivity;
import com.quavovo.hsing.activity.SearchClanActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.Backend;
import standin.ClanStore;
import standin.State;

/**
 * Alice creates a clan (an empty name refused first); Chen, in another clan, finds it by name and
 * applies; Alice accepts from her clan notices; the member list shows both with their roles; Alice
 * makes Chen an admin, then removes him and he is gone from the list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class ClanMembershipTest {

	@Test
	public void createFindApplyAcceptSetAdminAndRemove() {
		StandIns.start();
		// Alice has had her daily bonus today, so the Me tab opens no daily sign-in dialog.
		State.object(State.object(Backend.state().seed, "signins"), "100001").addProperty("today", true);
		AppHost host = new AppHost();
		host.logIn("912345678", "alice123");

		// Alice, in no clan, creates one; the name editor refuses an empty name.
		ClanSteps.openClanTab(host);
		ClanSteps.until(host, () -> ClanSteps.shows(host, "create_clan_tv"));
		host.tap("create_clan_tv");
		assertEquals(EditClanActivity.class, host.top().getClass());
		host.tap("edit_clan_name_layout");
		assertEquals(EditActivity.class, host.top().getClass());
		host.tap("edit_save_btn");
		assertEquals("Too short", AppHost.toast());
		assertEquals(EditActivity.class, host.top().getClass());
		host.type("edit_content_et", "NightOwls");
		host.tap("edit_save_btn");
		ClanSteps.until(host, () -> host.top() instanceof ClanSpaceActivity);
		ClanStore.Clan owls = ClanSteps.clan("NightOwls");
		assertNotNull(owls);
		assertEquals(100001, owls.owner);

		// Chen (in Taipei Singers) finds it by name and applies, confirming the move.
		host.switchTo("933111222", "chen2024");
		ClanSteps.openClanTab(host);
		host.tapText("Search clan");
		assertEquals(SearchClanActivity.class, host.top().getClass());
		host.type("editText", "night");
		host.tapText("Search");
		ClanSteps.until(host, () -> ClanSteps.texts(host).contains("NightOwls"));
		host.tapText("NightOwls");
		ClanSteps.until(host, () -> host.top() instanceof ClanSpaceActivity && ClanSteps.shows(host, "clan_page_apply_btn"));
		host.tap("clan_page_apply_btn");
		ClanSteps.until(host, () -> ClanSteps.texts(host).contains("Enter another clan"));
		host.tap("confirm_dialog_positive");
		ClanSteps.until(host, () -> owls.applicants.contains(100003));

		// Alice accepts from her clan notices.
		host.switchTo("912345678", "alice123");
		host.tapText("Messages");
		ClanSteps.until(host, () -> ClanSteps.texts(host).contains("Chen applies to join NightOwls"));
		host.tapText("Chen applies to join NightOwls");
		ClanSteps.until(host, () -> host.top() instanceof SessionClanActivity && ClanSteps.shows(host, "msg_list_item_answer_agree_btn"));
		host.tap("msg_list_item_answer_agree_btn");
		ClanSteps.until(host, () -> owls.members.containsKey(100003));

		// The member list shows both with their roles.
		while (!(host.top() instanceof MainActivity)) host.back();
		ClanSteps.openClanTab(host);
		ClanSteps.until(host, () -> ClanSteps.texts(host).contains("NightOwls"));
		host.tapText("NightOwls");
		ClanSteps.until(host, () -> host.top() instanceof ClanSpaceActivity && ClanSteps.shows(host, "clan_page_member_ll"));
		if (ClanSteps.shows(host, "sign_tv")) host.back();
		host.tap("clan_page_member_ll");
		ClanSteps.until(host, () -> host.top() instanceof ClanPeopleActivity && ClanSteps.texts(host).contains("Chen"));
		String list = ClanSteps.texts(host);
		// Leader heading, Alice, then the members' heading and Chen.
		int leader = list.indexOf("Shaikh\n"), alice = list.indexOf("Alice"), members = list.indexOf("Member(1)"), chen = list.indexOf("Chen");
		assertTrue(list, leader >= 0 && leader < alice && alice < members && members < chen);

		// Alice makes Chen an admin: he moves under the admins' heading.
		host.tapText("Chen");
		host.tapText("Set leader2");
		ClanSteps.until(host, () -> owls.admins.contains(100003));
		ClanSteps.until(host, () -> "Set leader2 success".equals(AppHost.toast()));
		list = ClanSteps.texts(host);
		assertTrue(list, list.indexOf("Shaikh2(1)") < list.indexOf("Chen") && !list.contains("Member(1)"));

		// Alice removes Chen: he is gone from the list and from the clan.
		host.tapText("Chen");
		host.tapText("Remove user");
		host.tap("confirm_dialog_positive");
		ClanSteps.until(host, () -> !owls.members.containsKey(100003));
		ClanSteps.until(host, () -> "Remove member success".equals(AppHost.toast()));
		assertFalse(ClanSteps.texts(host).contains("Chen"));
		assertTrue(ClanSteps.texts(host).contains("Alice"));
	}
}
