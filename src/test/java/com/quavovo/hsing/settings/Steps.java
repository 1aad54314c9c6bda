package com.quavovo.hsing.settings;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.cwj.hsing.R;
import com.quavovo.hsing.AppHost;
import com.quavovo.hsing.activity.MainActivity;
import com.quavovo.hsing.activity.SettingActivity;
import com.quavovo.hsing.utils.ResourceManager;

import org.robolectric.shadows.ShadowToast;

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
		if (!host.waitFor(cond, 15000)) throw new AssertionError("no " + what + "; on " + host.top() + ":\n" + texts(host.screen()));
	}

	static <T extends Activity> T waitForScreen(AppHost host, Class<T> cls) {
		waitFor(host, cls.getSimpleName(), () -> cls.isInstance(host.top()));
		return cls.cast(host.top());
	}

	/** The app started again from the launcher once every screen has closed: the saved account logs in by itself. */
	static void restart(AppHost host) {
		for (int i = 0; i < 20 && host.top() != null; i++) {
			host.top().finish();
			host.idle(0);
		}
		host.launch();
		waitForScreen(host, MainActivity.class);
		host.idle(1000);
	}

	/** The app's text for a string resource. */
	static String text(int resId) {
		return ResourceManager.getInstance().getString3(resId);
	}

	/** The text of the last toast the app showed (ToastUtils puts it in the title line), or null. */
	static String toast() {
		Toast t = ShadowToast.getLatestToast();
		if (t == null) return null;
		View v = t.getView();
		if (v != null && v.findViewById(R.id.toast_layout_title) != null) {
			return ((TextView) v.findViewById(R.id.toast_layout_title)).getText().toString();
		}
		return ShadowToast.getTextOfLatestToast();
	}

	static void waitForToast(AppHost host, int resId) {
		String text = text(resId);
		waitFor(host, "toast \"" + text + "\"", () -> text.equals(toast()));
	}

	/** Every text shown in the view's subtree. */
	static String texts(View v) {
		StringBuilder sb = new StringBuilder();
		collect(v, sb);
		return sb.toString();
	}

	private static void collect(View v, StringBuilder sb) {
		if (v == null || v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
		}
	}
}
