package com.quavovo.hsing.account;

import com.cwj.hsing.R;
import com.quavovo.hsing.AppHost;
import com.quavovo.hsing.activity.AccountLoginActivity;
import com.quavovo.hsing.activity.FindPasswordActivity;
import com.quavovo.hsing.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Forgot password on the login screen: phone check, new password; the new one logs in, the old one no longer does. */
@RunWith(RobolectricTestRunner.class)
public class ResetPasswordTest {

	@Test
	public void theNewPasswordLogsInAndTheOldOneFails() {
		AppHost host = AppHost.withStandIns();
		Steps.startAtLogin(host);
		host.tap("activity_account_login_forget_password_tv");
		Steps.verifyPhone(host, "886", "912345678");
		Steps.setPassword(host, FindPasswordActivity.class, "newpass77", "newpass77");

		Steps.waitForScreen(host, AccountLoginActivity.class);
		Steps.logIn(host, "912345678", "alice123");
		Steps.waitForToast(host, R.string.password_error);
		Steps.logIn(host, "912345678", "newpass77");
		Steps.waitForScreen(host, MainActivity.class);
	}
}
