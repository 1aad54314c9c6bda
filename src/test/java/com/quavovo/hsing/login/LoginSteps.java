package com.quavovo.hsing.login;

import com.quavovo.hsing.AppHost;
import com.quavovo.hsing.activity.AccountLoginActivity;

import java.util.function.BooleanSupplier;

/** The user's steps to and through the login screen, shared by the login tests. */
final class LoginSteps {
	private LoginSteps() {}

	/** From the app's start to AccountLoginActivity (on the first run through the guide's "has account"). */
	static void openLoginScreen(AppHost host) {
		host.startApp();
		if (!(host.top() instanceof AccountLoginActivity)) host.tap("activity_guide_login_btn");
	}

	/** Picks the first country zone on CountryCodeAct (Taiwan, +886), types number and password, taps Log in. */
	static void logIn(AppHost host, String number, String password) {
		host.signIn(number, password);
	}

	/**
	 * Runs the main looper until done holds. Login, logout and kick-out answers come from real
	 * threads (the app's AsyncTasks and callback thread, the protocol stand-in), so this also waits.
	 */
	static void until(AppHost host, BooleanSupplier done) {
		if (!host.waitFor(done, 15000)) throw new AssertionError("timed out on " + host.top());
	}

	static boolean has(AppHost host, String idName) {
		try {
			host.find(idName);
			return true;
		} catch (IllegalStateException e) {
			return false;
		}
	}
}
