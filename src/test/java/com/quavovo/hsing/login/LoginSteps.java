package com.quavovo.hsing.login;

import static org.junit.Assert.assertTrue;

import com.quavovo.hsing.AppHost;
import com.quavovo.hsing.activity.AccountLoginActivity;
import com.quavovo.hsing.activity.MainActivity;

/** The user's steps to and through the login screen, shared by the login tests. */
final class LoginSteps {
	private LoginSteps() {}

	/** From the app's start to AccountLoginActivity (on the first run through the guide's "has account"). */
	static void openLoginScreen(AppHost host) {
		host.startApp();
		if (!(host.top() instanceof AccountLoginActivity)) host.tap("activity_guide_login_btn");
	}

	/** From the app's start, Alice logs in on the login screen and reaches the main screen. */
	static void logInAlice(AppHost host) {
		openLoginScreen(host);
		host.signIn("912345678", "alice123");
		assertTrue(host.waitTop(MainActivity.class, 15000));
	}
}
