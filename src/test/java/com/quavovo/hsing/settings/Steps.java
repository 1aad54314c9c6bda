package com.quavovo.hsing.settings;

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

	static void waitFor(AppHost host, String what, BooleanSupplier cond) {
		if (!host.waitFor(cond, 15000)) throw new AssertionError("no " + what + "; on " + host.top() + ":\n" + AppHost.texts(host.screen()));
	}

	static <T extends Activity> T waitForScreen(AppHost host, Class<T> cls) {
		waitFor(host, cls.getSimpleName(), new BooleanSupplier() { @Override public boolean getAsBoolean() { return cls.isInstance(host.top()); } });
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
		return ResourceManager.getInstance().getString3(resId);
	}

	static void waitForToast(AppHost host, int resId) {
		String text = text(resId);
		waitFor(host, "toast \"" + text + "\"", new BooleanSupplier() { @Override public boolean getAsBoolean() { return text.equals(AppHost.toast()); } });
	}
}
