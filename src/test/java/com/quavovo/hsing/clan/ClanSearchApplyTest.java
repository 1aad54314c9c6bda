package com.quavovo.hsing.clan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Button;

import com.quavovo.hsing.AppHost;
import com.quavovo.hsing.activity.ClanSpaceActivity;
import com.quavovo.hsing.activity.SearchClanActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.ClanStore;
import java.util.function.BooleanSupplier;

/**
 * The clan search's rules (a blank query refused by the app, no match, a match by id) and a
 * pending application: Alice, in no clan, applies to Dangdut Lovers, and the clan space keeps
 * showing her application as waiting.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class ClanSearchApplyTest {

	@Test
	public void searchRulesAndAPendingApplication() {
		AppHost host = AppHost.withStandIns();
		host.logIn("912345678", "alice123");
		ClanStore.Clan dangdut = ClanSteps.clan("Dangdut Lovers");

		ClanSteps.openClanTab(host);
		host.tapText("Search clan");
		assertEquals(SearchClanActivity.class, host.top().getClass());
		host.tapText("Search");
		assertEquals("Input clan id or name", AppHost.toast());

		host.type("editText", "zzz");
		host.tapText("Search");
		ClanSteps.until(host, new BooleanSupplier() { @Override public boolean getAsBoolean() { return ClanSteps.texts(host).contains("Search clan no exist"); } });

		host.type("editText", String.valueOf(dangdut.fid));
		host.tapText("Search");
		ClanSteps.until(host, new BooleanSupplier() { @Override public boolean getAsBoolean() { return ClanSteps.texts(host).contains("Dangdut Lovers"); } });
		assertFalse(ClanSteps.texts(host).contains("Taipei Singers"));

		// Not in a clan: the application goes straight out and waits for the leader.
		host.tapText("Dangdut Lovers");
		ClanSteps.until(host, new BooleanSupplier() { @Override public boolean getAsBoolean() { return host.top() instanceof ClanSpaceActivity && ClanSteps.shows(host, "clan_page_apply_btn"); } });
		host.tap("clan_page_apply_btn");
		ClanSteps.until(host, new BooleanSupplier() { @Override public boolean getAsBoolean() { return ClanSteps.texts(host).contains("Already applied"); } });
		assertTrue(dangdut.applicants.contains(100001));
		host.tap("confirm_dialog_positive");

		// Opened again, the clan space shows the application from the state: waiting, no new one.
		host.back();
		host.tapText("Dangdut Lovers");
		ClanSteps.until(host, new BooleanSupplier() { @Override public boolean getAsBoolean() { return host.top() instanceof ClanSpaceActivity && "Wait for apply".equals(((Button) host.find("clan_page_apply_btn")).getText().toString()); } });
		assertFalse(host.find("clan_page_apply_btn").isEnabled());
		assertFalse(dangdut.members.containsKey(100001));
	}
}
