package com.quavovo.hsing.account;

import static org.junit.Assert.fail;

import android.app.Activity;
import android.view.View;

import com.cwj.hsing.R;
import com.quavovo.hsing.AppHost;
import com.quavovo.hsing.utils.ResourceManager;

import java.util.function.BooleanSupplier;

/** What the account tests do as a user: wait for the app's background work, read its toasts. */
final class Steps {
	private Steps() {}

	/** Runs the main looper until cond holds, giving the app's threads (HTTP, protocol) real time. */
	static void waitFor(AppHost host, String what, BooleanSupplier cond) {
		if (!host.waitFor(cond, 15000)) fail("timed out waiting for " + what + "; top is " + host.top() + ", last toast: " + AppHost.toast());
	}

	/** Waits until the top screen is an instance of cls and returns it. */
	static <T extends Activity> T waitForScreen(AppHost host, Class<T> cls) {
		waitFor(host, cls.getSimpleName(), new BooleanSupplier() { @Override public boolean getAsBoolean() { return cls.isInstance(host.top()); } });
		return cls.cast(host.top());
	}

	/** Waits for a toast with the app's text for resId. */
	static void waitForToast(AppHost host, int resId) {
		String text = ResourceManager.getInstance().getString3(resId);
		waitFor(host, "toast \"" + text + "\"", new BooleanSupplier() { @Override public boolean getAsBoolean() { return text.equals(AppHost.toast()); } });
	}

	/** Starts the app and goes on to the login screen (a first run shows the guide, whose "has account" leads there). */
	static void startAtLogin(AppHost host) {
		host.startApp();
		if (host.top() instanceof com.quavovo.hsing.activity.GuideActivity) host.tap("activity_guide_login_btn");
		waitForScreen(host, com.quavovo.hsing.activity.AccountLoginActivity.class);
	}

	/** Verifies a phone in the Account Kit stand-in's screen the register/forgot/bind buttons open. */
	static void verifyPhone(AppHost host, String countryCode, String phone) {
		waitFor(host, "the Account Kit screen", new BooleanSupplier() { @Override public boolean getAsBoolean() { return host.top() instanceof com.facebook.accountkit.ui.AccountKitActivity; } });
		host.type("com_accountkit_country_code", countryCode);
		host.type("com_accountkit_phone_number", phone);
		host.tap("com_accountkit_next_button");
	}

	/** Picks the country on the login screen from the country list (CountryCodeAct). */
	static void pickCountry(AppHost host, String name) {
		host.tap("country_and_zone_rlayout");
		waitFor(host, "the country list", new BooleanSupplier() {
			@Override
			public boolean getAsBoolean() {
				return host.top() instanceof com.quavovo.hsing.activity.mvp.CountryCodeAct
					&& ((android.view.ViewGroup) host.find("listview")).getChildCount() > 0;
			}
		});
		android.view.ViewGroup list = (android.view.ViewGroup) host.find("listview");
		for (int i = 0; i < list.getChildCount(); i++) {
			View item = list.getChildAt(i);
			if (AppHost.findText(item, name) != null) {
				item.findViewById(R.id.item_country_total_layout).performClick();
				host.idle(0);
				return;
			}
		}
		fail("no country " + name + " in the list");
	}

	/** Logs in on the login screen with phone and password, as typed. */
	static void logIn(AppHost host, String phone, String password) {
		host.type("activity_account_login_phone_number", phone);
		host.type("activity_account_login_password", password);
		host.tap("activity_account_login_btn_login");
	}
}
