/*
 * Walks Settings > About as Alice: the version row and update check, the ping screen behind the
 * logo, then a forced update offered by editing Backend.state().update. Each host.tap and
 * host.find acts on the activity on top, so the steps depend on this order. The About screen is
 * reopened after the edit, before the update check is tapped again.
 */
package com.quavovo.hsing.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Process;
import android.widget.Button;
import android.widget.TextView;

import com.cwj.hsing.R;
import com.google.gson.JsonObject;
import com.quavovo.hsing.AppHost;
import com.quavovo.hsing.StandIns;
import com.quavovo.hsing.activity.AboutEncoreActivity;
import com.quavovo.hsing.activity.PingTestActivity;
import com.quavovo.hsing.utils.Analytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import standin.Backend;
import java.util.function.BooleanSupplier;

/**
 * Settings > About: the version, no newer version, the ping test on each listed host, and a forced
 * update whose "quit" exits the app.
 */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {

	@Test
	public void aboutShowsTheVersionPingsTheHostsAndShowsAnOfferedUpdate() {
		StandIns.start();
		AppHost host = new AppHost();
		Steps.openSettings(host);
		host.tap("activity_setting_about_layout");
		Steps.waitForScreen(host, AboutEncoreActivity.class);
		assertEquals("1.0", ((TextView) host.find("activity_about_hsing_version_tv")).getText().toString());

		Button update = (Button) host.find("activity_about_hsing_update_btn");
		host.tap("activity_about_hsing_update_btn");
		// The check ends with the button disabled, with up to 15 s allowed; its text then says the
		// current version is the latest.
		assertTrue(host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return !update.isEnabled(); } }, 15000));
		assertEquals(Steps.text(R.string.current_version_is_latest), update.getText().toString());

		// the ping test: each host of pinghosts.json answers
		assertTrue(host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return Analytics.layoutArray != null; } }, 15000));
		// Five taps on the logo open PingTestActivity.
		for (int i = 0; i < 5; i++) host.tap("activity_about_hsing_logo_iv");
		Steps.waitForScreen(host, PingTestActivity.class);
		host.tap("ping_test_start_btn");
		TextView result = (TextView) host.find("ping_test_result_tv");
		// The run counts as done once there are four lines, one per host, and the start button is
		// enabled again.
		assertTrue(host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return result.getText().toString().split("\n").length == 4 && host.find("ping_test_start_btn").isEnabled(); } }, 15000));
		List<String> pinged = new ArrayList<>();
		for (String line : result.getText().toString().split("\n")) {
			// Each line is a host, two spaces, a number and " ms", e.g. "act.<domain>  42 ms"; the
			// assertion message shows the failing line.
			assertTrue(line, Pattern.matches("\\S+ {2}\\d+ ms", line));
			// The host is the text before the first space.
			pinged.add(line.substring(0, line.indexOf(' ')));
		}
		String d = Backend.domain();
		// Four hosts under the backend's domain, in this order.
		assertEquals(List.of("act." + d, "avatar." + d, "gateway." + d, "static." + d), pinged);
		host.back();

		// the backend offers 1.1, which 1.0 must install
		JsonObject offer = Backend.state().update;
		// The offer is changed in place on the backend's state object, so no restart is needed.
		offer.addProperty("versionCode", 2);
		offer.addProperty("updateVersionCode", 2);
		offer.addProperty("versionName", "1.1");
		offer.addProperty("forcibleVersion", 2);
		offer.addProperty("updateMessage", "Version 1.1: duet rooms and faster uploads");
		// Back to Settings, then About again, so the next check runs on a new screen.
		host.back();
		host.tap("activity_setting_about_layout");
		// about is kept to check, after quitting, that this screen was closed.
		Activity about = Steps.waitForScreen(host, AboutEncoreActivity.class);
		host.tap("activity_about_hsing_update_btn");
		assertTrue(host.waitText("Version 1.1: duet rooms and faster uploads", 15000));
		// The dialog also carries the app's update_app text.
		assertTrue(AppHost.texts(host.screen()).contains(Steps.text(R.string.update_app)));

		// "quit" on a forced update exits: every screen closes and the process ends
		host.tap("confirm_dialog_negative");
		// Quit ends with no activity on top and the process marked as killed in ShadowProcess.
		assertTrue(host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return host.top() == null && ShadowProcess.wasKilled(Process.myPid()); } }, 5000));
		assertTrue(about.isFinishing() || about.isDestroyed());
	}
}
