package com.quavovo.hsing.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.quavovo.hsing.AppHost;
import com.quavovo.hsing.activity.MainActivity;
import com.quavovo.hsing.activity.RegisterActivity2;
import com.quavovo.hsing.activity.SelectZoneActivity2;
import com.quavovo.hsing.activity.SetBriefInfoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

import standin.Account;
import standin.Backend;

/** Sign-up from the guide: phone check, password, profile with avatar, main screen; then the new account logs in. */
@RunWith(RobolectricTestRunner.class)
public class SignUpTest {

	@Test
	public void signUpReachesTheMainScreenAndTheAccountLogsIn() {
		AppHost host = AppHost.withStandIns();
		host.startApp();
		host.tap("activity_guide_register_btn");
		Steps.verifyPhone(host, "886", "955123456");
		Steps.setPassword(host, RegisterActivity2.class, "secret99", "secret99");

		Steps.waitForScreen(host, SetBriefInfoActivity.class);
		host.type("profile_nick_et", "Newbie");
		// a space pasted at the end of the nick goes, the text after it stays
		EditText nick = (EditText) host.find("profile_nick_et");
		nick.setSelection(nick.length());
		// The nick gets " Bee" added at its end while the cursor is there, and idling lets the
		// field's listeners react to it.
		nick.getText().insert(nick.length(), " Bee");
		host.idle(0);
		// The expected "NewbieBee" shows the space removed and the text after it kept.
		assertEquals("NewbieBee", nick.getText().toString());
		// Retyping restores the plain "Newbie" that the stored-account check below expects.
		host.type("profile_nick_et", "Newbie");
		host.tap("profile_sex_woman_rb");
		host.tap("profile_zone_rlayout");
		ViewGroup grid = Steps.waitForScreen(host, SelectZoneActivity2.class).findViewById(com.cwj.hsing.R.id.activity_select_zone_grid_tw);
		// The zone grid fills asynchronously; the first cell is used only once it exists.
		assertTrue(host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return grid.getChildCount() > 0; } }, 15000));
		String zoneName = ((TextView) grid.getChildAt(0)).getText().toString();
		grid.getChildAt(0).performClick();
		Steps.waitForScreen(host, SetBriefInfoActivity.class);
		host.tap("profile_birthday_tv");
		// The birthday tap opens a DatePickerDialog, and Robolectric's ShadowDialog returns the
		// most recent one.
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months are zero-based, so 2 is March; the backend later stores "2001-3-5"
		// without zero padding.
		picker.updateDate(2001, 2, 5);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.idle(0);
		host.tap("profile_avatar_riv");
		host.tapText("Photograph");

		host.tap("profile_done_tv");
		Steps.waitForScreen(host, MainActivity.class);
		// The account is looked up as "+886-955123456", the country code joined to the number
		// typed at the phone check.
		Account a = Backend.state().findByMobile("+886-955123456");
		// The avatar upload can finish after the main screen appears, so headImg is polled rather
		// than read once.
		assertTrue(host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return !a.headImg.isEmpty(); } }, 15000));
		assertEquals("Newbie", a.nick);
		// The woman button is stored as sex 1.
		assertEquals(1, a.sex);
		assertEquals("2001-3-5", a.birthday);
		assertEquals(zoneName, Backend.state().zone(a.zoneId).get("name").getAsString());

		// Logging in with the new phone and password shows the account works beyond the sign-up
		// session.
		host.switchTo("955123456", "secret99");
	}
}
