/*
 * Logs Alice in, then leaves through the Me tab's settings: the exit entry and the dialog's
 * confirm button. After that it checks that the login screen is on top and the old main activity
 * is gone. It also checks that no ProtoServer is current and that the latest stored account's
 * password is an empty string.
 */
package com.quavovo.hsing.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.quavovo.hsing.AppHost;
import com.quavovo.hsing.activity.AccountLoginActivity;
import com.quavovo.hsing.activity.SettingActivity;
import com.quavovo.hsing.database.AccountDbHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import JNI.pack.ProtoServer;

/** Logout from Me > Settings ends the session and returns to the login screen. */
@RunWith(RobolectricTestRunner.class)
public class LogoutTest {

	@Test
	public void logoutReturnsToTheLoginScreen() {
		AppHost host = AppHost.withStandIns();
		LoginSteps.logInAlice(host);
		// Kept so that, after logout, the test can check whether this activity was finished or
		// destroyed.
		Activity main = host.top();

		host.tap("fragment_me_set_ll");
		assertEquals(SettingActivity.class, host.top().getClass());
		host.tap("activity_setting_exit_tv");
		host.tap("confirm_dialog_positive");
		assertTrue(host.waitTop(AccountLoginActivity.class, 15000));

		assertTrue(main.isFinishing() || main.isDestroyed());
		assertNull(ProtoServer.current());
		// The latest account is still found in the database; only its password is expected to be
		// empty.
		assertEquals("", AccountDbHelper.getInstance(RuntimeEnvironment.getApplication()).getLatestAccount().password);
	}
}
