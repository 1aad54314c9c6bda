package com.quavovo.hsing.settings;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.quavovo.hsing.AppHost;
import com.quavovo.hsing.activity.MainActivity;
import com.quavovo.hsing.activity.SettingActivity;
import com.quavovo.hsing.utils.ResourceManager;

import java.util.function.BooleanSupplier;

/** The user's part in the settings and web-page tests: log in, open Me > Settings, read the screen. */
final class Steps {
	private Steps() {}

	/** From a fresh start: log in as Alice and open Me > Settings. */
	static SettingActivity openSettings(AppHost host) {
		host.logIn("912345678", "alice123");
		host.tap("fragment_me_set_ll");
		return waitForScreen(host, SettingActivity.class);
	}

	static <T extends Activity> T waitForScreen(AppHost host, Class<T> cls) {
		assertTrue(cls.getSimpleName() + " not on top: " + host.top(), host.waitTop(cls, 15000));
		return cls.cast(host.top());
	}

	/** The app started again from the launcher once every screen has closed: the saved account logs in by itself. */
	static void restart(AppHost host) {
		host.closeAll();
		host.launch();
		waitForScreen(host, MainActivity.class);
		host.idle(1000);
	}

	/** The app's text for a string resource. */
	static String text(int resId) {
		return ResourceManager.getInstance().getString(resId);
	}

	static void waitForToast(AppHost host, int resId) {
		String text = text(resId);
		assertTrue("no toast " + text, host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return text.equals(AppHost.toast()); } }, 15000));
	}
}
