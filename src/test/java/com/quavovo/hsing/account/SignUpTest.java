package com.quavovo.hsing.account;

import static org.junit.Assert.assertEquals;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.ViewGroup;

import com.quavovo.hsing.AppHost;
import com.quavovo.hsing.StandIns;
import com.quavovo.hsing.activity.MainActivity;
import com.quavovo.hsing.activity.RegisterActivity2;
import com.quavovo.hsing.activity.SelectZoneActivity2;
import com.quavovo.hsing.activity.SetBriefInfoActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.Account;
import standin.Backend;
import java.util.function.BooleanSupplier;

/** Sign-up from the guide: phone check, password, profile with avatar, main screen; then the new account logs in. */
@RunWith(RobolectricTestRunner.class)
public class SignUpTest {
	private AppHost host;

	@Before
	public void setUp() {
		StandIns.start();
		host = new AppHost();
	}

	@Test
	public void signUpReachesTheMainScreenAndTheAccountLogsIn() {
		host.startApp();
		host.tap("activity_guide_register_btn");
		Steps.verifyPhone(host, "886", "955123456");
		Steps.waitForScreen(host, RegisterActivity2.class);
		host.type("set_password_et", "secret99");
		host.type("set_password_again_et", "secret99");
		host.tap("set_password_submit_btn");

		Steps.waitForScreen(host, SetBriefInfoActivity.class);
		host.type("profile_nick_et", "Newbie");
		host.tap("profile_sex_woman_rb");
		host.tap("profile_zone_rlayout");
		SelectZoneActivity2 zones = Steps.waitForScreen(host, SelectZoneActivity2.class);
		ViewGroup grid = zones.findViewById(com.cwj.hsing.R.id.activity_select_zone_grid_tw);
		Steps.waitFor(host, "the zone list", new BooleanSupplier() { @Override public boolean getAsBoolean() { return grid.getChildCount() > 0; } });
		String zoneName = ((android.widget.TextView) grid.getChildAt(0)).getText().toString();
		grid.getChildAt(0).performClick();
		Steps.waitForScreen(host, SetBriefInfoActivity.class);
		host.tap("profile_birthday_tv");
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(2001, 2, 5);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.idle(0);
		// the avatar from the camera (the device's camera and crop apps write their pictures)
		host.tap("profile_avatar_riv");
		host.tapText("Photograph");

		host.tap("profile_done_tv");
		Steps.waitForScreen(host, MainActivity.class);
		Account a = Backend.state().findByMobile("+886-955123456");
		Steps.waitFor(host, "the avatar upload", new BooleanSupplier() { @Override public boolean getAsBoolean() { return !a.headImg.isEmpty(); } });
		assertEquals("Newbie", a.nick);
		assertEquals(1, a.sex);
		assertEquals("2001-3-5", a.birthday);
		assertEquals(zoneName, Backend.state().zone(a.zoneId).get("name").getAsString());

		String before = a.token;
		host.switchTo("955123456", "secret99");
		Steps.waitFor(host, "the new session", new BooleanSupplier() { @Override public boolean getAsBoolean() { return a.token != null && !a.token.equals(before); } });
	}
}
