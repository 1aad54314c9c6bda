package com.quavovo.hsing.account;

import static org.junit.Assert.assertEquals;

import com.cwj.hsing.R;
import com.quavovo.hsing.AppHost;
import com.quavovo.hsing.StandIns;
import com.quavovo.hsing.activity.FindPasswordActivity;
import com.quavovo.hsing.activity.RegisterActivity2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Backend;

/** What the sign-up and reset forms refuse: a phone already registered, a phone never registered, passwords that differ. */
@RunWith(RobolectricTestRunner.class)
public class AccountErrorsTest {
	private AppHost host;

	@Before
	public void setUp() {
		StandIns.start();
		host = new AppHost();
		Steps.startAtLogin(host);
	}

	@Test
	public void aRegisteredPhoneCannotSignUpAgain() {
		host.tap("activity_account_login_register_tv");
		Steps.verifyPhone(host, "886", "912345678");
		Steps.waitForScreen(host, RegisterActivity2.class);
		host.type("set_password_et", "another1");
		host.type("set_password_again_et", "another1");
		host.tap("set_password_submit_btn");
		Steps.waitForToast(host, R.string.this_phone_had_registered);
		assertEquals(RegisterActivity2.class, host.top().getClass());
	}

	@Test
	public void anUnknownPhoneCannotResetItsPassword() {
		host.tap("activity_account_login_forget_password_tv");
		Steps.verifyPhone(host, "886", "900000001");
		Steps.waitForScreen(host, FindPasswordActivity.class);
		host.type("set_password_et", "whatever1");
		host.type("set_password_again_et", "whatever1");
		host.tap("set_password_submit_btn");
		Steps.waitForToast(host, R.string.phone_not_register);
		assertEquals(FindPasswordActivity.class, host.top().getClass());
	}

	@Test
	public void differentPasswordsAreNotSent() {
		int accounts = Backend.state().accounts().size();
		host.tap("activity_account_login_register_tv");
		Steps.verifyPhone(host, "886", "955777888");
		Steps.waitForScreen(host, RegisterActivity2.class);
		host.type("set_password_et", "secret99");
		host.type("set_password_again_et", "secret98");
		host.tap("set_password_submit_btn");
		Steps.waitForToast(host, R.string.act_password_not_same);
		assertEquals(accounts, Backend.state().accounts().size());
	}
}
