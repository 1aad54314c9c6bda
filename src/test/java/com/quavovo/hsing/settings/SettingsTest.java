/*
 * Turns the Show kroom switch off, waits for the backend account and then the switch to agree,
 * restarts the app and checks the switch stays off. It then fills the cache folder and clears it
 * through the confirm dialog. kroomSwitch looks the switch up on the current top activity on each
 * call, because the restart replaces the screens.
 */
package com.quavovo.hsing.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CompoundButton;
import android.widget.TextView;

import com.cwj.hsing.R;
import com.quavovo.hsing.AppHost;
import com.quavovo.hsing.StandIns;
import com.quavovo.hsing.activity.SettingActivity;
import com.quavovo.hsing.utils.FileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import standin.Backend;
import java.util.function.BooleanSupplier;

/** Settings: a switch turned off stays off after the app starts again; clear cache empties the cache folder. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@Test
	public void aSwitchStaysChangedAfterARestartAndClearCacheEmptiesTheCache() throws Exception {
		StandIns.start();
		AppHost host = new AppHost();
		Steps.openSettings(host);
		CompoundButton showKroom = kroomSwitch(host);
		assertTrue(showKroom.isChecked());

		// "Show kroom" off: the backend keeps bit 16 for Alice
		showKroom.performClick();
		// Lets the click's queued work run before the backend is polled.
		host.idle(0);
		assertTrue(host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return (Backend.state().account(100001).msgFlags & 16) != 0; } }, 15000));
		assertTrue(host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return !kroomSwitch(host).isChecked(); } }, 5000));

		Steps.restart(host);
		host.tap("fragment_me_set_ll");
		Steps.waitForScreen(host, SettingActivity.class);
		// The new SettingActivity opened after the restart still shows the switch off.
		assertFalse(kroomSwitch(host).isChecked());

		// works and pictures the app cached
		File cache = new File(FileUtils.getCacheDir());
		// A 300 KiB work file and a 2 KiB picture give the clear something to remove.
		Files.write(new File(cache, "300001.mv").toPath(), new byte[300 * 1024]);
		Files.write(new File(cache, "crop_1_chooseCheckPic.jpg").toPath(), new byte[2048]);
		// At least two, since the folder may already hold other files.
		assertTrue(cache.list().length >= 2);
		host.tap("activity_setting_clear_cache_layout");
		host.tap("confirm_dialog_positive");
		Steps.waitForToast(host, R.string.cache_cleared);
		// only the works cache's fresh journal is left
		assertEquals("[journal]", java.util.Arrays.toString(cache.list()));
		// The size row reads 0.00M once the cache is cleared.
		assertEquals("0.00M", ((TextView) host.find("activity_setting_cache_size_tv")).getText().toString());
	}

	private static CompoundButton kroomSwitch(AppHost host) {
		// The switch id comes from an included layout, so the lookup is scoped to the show-kroom
		// row first to get this row's switch.
		return (CompoundButton) host.top().findViewById(R.id.activity_setting_show_kroom_layout).findViewById(R.id.include_setting_switch_btn);
	}
}
