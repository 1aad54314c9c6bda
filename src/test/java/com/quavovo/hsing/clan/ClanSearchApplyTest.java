package com.quavovo.hsing.clan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quavovo.hsing.AppHost;
import com.quavovo.hsing.activity.ClanSpaceActivity;
import com.quavovo.hsing.activity.SearchClanActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The clan search's rules (a blank query refused by the app, no match, a match by id, its
 * description without blank lines) and a pending application: Alice, in no clan, applies to
 * Dangdut Lovers, and the clan space keeps showing her application as waiting.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class ClanSearchApplyTest {

	@Test
	public void searchRulesAndAPendingApplication() {
		AppHost host = AppHost.withStandIns();
		host.logIn("912345678", "alice123");

		ClanSteps.openClanTab(host);
		host.tapText("Search clan");
		assertEquals(SearchClanActivity.class, host.top().getClass());
		host.tapText("Search");
		assertEquals("Input clan id or name", AppHost.toast());

		host.type("editText", "zzz");
		host.tapText("Search");
		assertTrue(host.waitText("Search clan no exist", 15000));

		// a description's blank line of Windows line breaks is collapsed in the row
		synchronized (standin.Backend.state()) {
			ClanSteps.clan("Dangdut Lovers").description = "Dangdut\r\n\r\nevery night";
		}
		host.type("editText", String.valueOf(ClanSteps.clan("Dangdut Lovers").fid));
		host.tapText("Search");
		assertTrue(host.waitText("Dangdut Lovers", 15000));
		assertFalse(AppHost.texts(host.screen()).contains("Taipei Singers"));
		assertEquals("Dangdut\r\nevery night", host.text("search_clan_desc"));

		// Not in a clan: the application goes straight out and waits for the leader.
		host.tapText("Dangdut Lovers");
		assertTrue(host.waitTop(ClanSpaceActivity.class, 15000) && host.waitShown("clan_page_apply_btn", 15000));
		host.tap("clan_page_apply_btn");
		assertTrue(host.waitText("Already applied", 15000));
		host.tap("confirm_dialog_positive");

		// Opened again, the clan space shows the application from the state: waiting, no new one.
		host.back();
		host.tapText("Dangdut Lovers");
		assertTrue(host.waitTop(ClanSpaceActivity.class, 15000) && host.waitTextIn("clan_page_apply_btn", "Wait for apply", 15000));
		assertFalse(host.find("clan_page_apply_btn").isEnabled());
	}
}
