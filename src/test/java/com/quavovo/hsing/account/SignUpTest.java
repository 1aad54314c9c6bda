package com.quavovo.hsing.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.ListView;

import com.quavovo.hsing.AppHost;
import com.quavovo.hsing.StandIns;
import com.quavovo.hsing.activity.AccountLoginActivity;
import com.quavovo.hsing.activity.MainActivity;
import com.quavovo.hsing.activity.RegisterActivity2;
import com.quavovo.hsing.activity.SelectZoneActivity2;
import com.quavovo.hsing.activity.SetBriefInfoActivity;
import com.quavovo.hsing.utils.FileUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import standin.Account;
import standin.Backend;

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
	public void signUpReachesTheMainScreenAndTheAccountLogsIn() throws IOException {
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
		Steps.waitFor(host, "the zone list", () -> grid.getChildCount() > 0);
		String zoneName = ((android.widget.TextView) grid.getChildAt(0)).getText().toString();
		grid.getChildAt(0).performClick();
		Steps.waitForScreen(host, SetBriefInfoActivity.class);
		host.tap("profile_birthday_tv");
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(2001, 2, 5);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.idle(0);
		pickAvatarWithTheCamera();

		host.tap("profile_done_tv");
		Steps.waitForScreen(host, MainActivity.class);
		Account a = Backend.state().findByMobile("+886-955123456");
		Steps.waitFor(host, "the avatar upload", () -> !a.headImg.isEmpty());
		assertEquals("Newbie", a.nick);
		assertEquals(1, a.sex);
		assertEquals("2001-3-5", a.birthday);
		assertEquals(zoneName, Backend.state().zone(a.zoneId).get("name").getAsString());

		host.start(new Intent(RuntimeEnvironment.getApplication(), AccountLoginActivity.class));
		Steps.logIn(host, "955123456", "secret99");
		Steps.waitFor(host, "the main screen after login", () -> host.top() instanceof MainActivity && !host.top().isFinishing()
				&& a.token != null);
	}

	/** The user takes a photo (the camera and crop apps write their files) for the avatar. */
	private void pickAvatarWithTheCamera() throws IOException {
		host.tap("profile_avatar_riv");
		ListView menu = (ListView) host.find("action_menu_list");
		menu.performItemClick(null, 0, 0);
		host.idle(0);
		Activity form = host.top();
		writeJpeg(new File(FileUtils.getPhotoDir(), "portrait.jpg"));
		shadowOf(form).callOnActivityResult(1, Activity.RESULT_OK, null);
		host.idle(0);
		writeJpeg(new File(FileUtils.getPhotoDir(), "crop_portrait.jpg"));
		shadowOf(form).callOnActivityResult(3, Activity.RESULT_OK, null);
		host.idle(0);
	}

	private static void writeJpeg(File file) throws IOException {
		Bitmap bmp = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(Color.MAGENTA);
		try (FileOutputStream out = new FileOutputStream(file)) {
			assertTrue(bmp.compress(Bitmap.CompressFormat.JPEG, 90, out));
		}
	}
}
