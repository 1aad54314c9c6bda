package com.quavovo.hsing.account;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.cwj.hsing.R;
import com.quavovo.hsing.AppHost;
import com.quavovo.hsing.activity.AccountBindingActivity;
import com.quavovo.hsing.activity.AccountLoginActivity;
import com.quavovo.hsing.activity.GuideActivity;
import com.quavovo.hsing.activity.MainActivity;
import com.quavovo.hsing.utils.ResourceManager;

import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/** What the account tests do as a user: reach the login and binding screens, check a phone, wait for the app's toasts. */
final class Steps {
	private Steps() {}

	/** Waits until the top screen is an instance of cls and returns it. */
	static <T> T waitForScreen(AppHost host, Class<T> cls) {
		if (!host.waitTop(cls, 15000)) fail("no " + cls.getSimpleName() + "; top is " + host.top() + ", last toast: " + AppHost.toast());
		return cls.cast(host.top());
	}

	/** Waits for a toast with the app's text for resId. */
	static void waitForToast(AppHost host, int resId) {
		String text = ResourceManager.getInstance().getString(resId);
		assertTrue("no toast " + text + ", last: " + AppHost.toast(), host.waitToast(text, 15000));
	}

	/** Starts the app and goes on to the login screen (a first run shows the guide, whose "has account" leads there). */
	static void startAtLogin(AppHost host) {
		host.startApp();
		if (host.top() instanceof GuideActivity) host.tap("activity_guide_login_btn");
		waitForScreen(host, AccountLoginActivity.class);
	}

	/** From the guide, a Facebook login with that name (the Facebook stand-in's login screen), on to the main screen. */
	static void facebookLogIn(AppHost host, String name) {
		host.tap("fb_btn");
		host.type("com_facebook_login_name", name);
		host.tap("com_facebook_login_continue");
		assertTrue(host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return host.top() instanceof MainActivity && !host.top().isFinishing(); } }, 15000));
	}

	/** Verifies a phone in the Account Kit stand-in's screen the register/forgot/bind buttons open. */
	static void verifyPhone(AppHost host, String countryCode, String phone) {
		waitForScreen(host, com.facebook.accountkit.ui.AccountKitActivity.class);
		host.type("com_accountkit_country_code", countryCode);
		host.type("com_accountkit_phone_number", phone);
		host.tap("com_accountkit_next_button");
	}

	/** After the phone check: on the password screen of cls, types both passwords and submits. */
	static void setPassword(AppHost host, Class<?> cls, String password, String again) {
		waitForScreen(host, cls);
		host.type("set_password_et", password);
		host.type("set_password_again_et", again);
		host.tap("set_password_submit_btn");
	}

	/** Opens Settings' account binding. */
	static void openBinding(AppHost host) {
		host.start(new Intent(RuntimeEnvironment.getApplication(), AccountBindingActivity.class));
	}

	/** Picks the country on the login screen from the country list (CountryCodeAct). */
	static void pickCountry(AppHost host, String name) {
		host.tap("country_and_zone_rlayout");
		waitForScreen(host, com.quavovo.hsing.activity.mvp.CountryCodeAct.class);
		if (!host.waitText(name, 15000)) fail("no country " + name + " in the list");
		ViewGroup list = (ViewGroup) host.find("listview");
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
