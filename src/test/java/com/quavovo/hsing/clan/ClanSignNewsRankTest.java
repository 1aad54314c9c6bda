package com.quavovo.hsing.clan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import com.cwj.hsing.R;

import com.quavovo.hsing.AppHost;
import com.quavovo.hsing.activity.ClanSignActivity;
import com.quavovo.hsing.activity.ClanSpaceActivity;
import com.quavovo.hsing.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import java.util.function.BooleanSupplier;

/**
 * Bob signs in to his clan once a day; the works tab shows the members' works, the billboard its
 * lists, and the clan tab's week rank the score the sign-in raised.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class ClanSignNewsRankTest {

	@Test
	public void signInOnceADayAndSeeNewsBillboardAndRank() {
		AppHost host = AppHost.withStandIns();
		host.logIn("987654321", "bob12345");

		// The week rank: Dangdut Lovers (1200) above Taipei Singers (880); Bob's own clan on top.
		ClanSteps.openClanTab(host);
		assertTrue(host.waitTextIn("clan_view_pager", "Taipei Singers", 15000));
		String rank = AppHost.texts(host.find("clan_view_pager"));
		assertTrue(rank, rank.indexOf("Dangdut Lovers\n1200") < rank.indexOf("Taipei Singers\n880"));
		assertTrue(AppHost.texts(host.find("my_clan_rl")).contains("Taipei Singers"));

		// The clan space asks for today's sign-in; it counts once.
		host.tap("my_clan_rl");
		assertTrue(host.waitTop(ClanSpaceActivity.class, 15000) && host.waitShown("sign_tv", 15000));
		Dialog signDialog = ShadowDialog.getLatestDialog();
		host.tap("sign_tv");
		TextView dialogButton = (TextView) signDialog.findViewById(R.id.sign_tv);
		assertTrue(host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return "Clan signed".contentEquals(dialogButton.getText()); } }, 15000));
		assertFalse(dialogButton.isEnabled());
		// The billboard reloads behind the dialog; then the user closes the dialog.
		assertTrue(host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return host.screen() == signDialog.getWindow().getDecorView() || host.screen() == host.top().getWindow().getDecorView(); } }, 15000));
		signDialog.onBackPressed();
		host.idle(300);

		// News: the members' works (Bob's and Chen's), not Alice's.
		host.tapText("Works");
		assertTrue(host.waitText("Night Train", 15000));
		String works = AppHost.texts(host.find("view_pager"));
		assertTrue(works, works.contains("Blue Sky") && !works.contains("Moonlight Serenade"));

		// Billboard: Bob signed 1 day; gifts given (Bob 150); listens of the works (Bob 860, Chen 410).
		host.tapText("Billboard");
		assertTrue(host.waitTextIn("iron_rv", "Bob", 15000));
		assertTrue(AppHost.texts(host.find("iron_rv")).contains("1 days"));
		assertTrue(AppHost.texts(host.find("contribution_rv")).contains("Bob\n150"));
		assertTrue(AppHost.texts(host.find("populartion_rv")).contains("Bob\n860\nChen\n410"));

		// The sign-in screen: already signed today, the button is off; the list holds Bob's day.
		host.tap("menu_sign");
		assertTrue(host.waitTop(ClanSignActivity.class, 15000) && host.waitTextIn("sign_rv", "Bob", 15000));
		TextView sign = (TextView) host.find("sign_tv");
		assertEquals("Clan signed", sign.getText().toString());
		assertFalse(sign.isEnabled());
		assertTrue(AppHost.texts(host.find("sign_rv")).contains("1 days"));

		// Back on the clan tab, the week rank shows the score the sign-in added (880 + 10).
		while (!(host.top() instanceof MainActivity)) host.back();
		host.tapText("Rank");
		ClanSteps.openClanTab(host);
		assertTrue(host.waitTextIn("clan_view_pager", "Taipei Singers\n890", 15000));
	}
}
