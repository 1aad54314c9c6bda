package com.quavovo.hsing.account;

import static org.junit.Assert.assertEquals;

import com.cwj.hsing.R;
import com.quavovo.hsing.AppHost;
import com.quavovo.hsing.activity.FindPasswordActivity;
import com.quavovo.hsing.activity.RegisterActivity2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** What the sign-up and reset forms refuse: a phone already registered, a phone never registered, passwords that differ. */
@RunWith(RobolectricTestRunner.class)
public class AccountErrorsTest {
	private AppHost host;

	@Before
	public void setUp() {
		host = AppHost.withStandIns();
		Steps.startAtLogin(host);
	}

	@Test
	public void aRegisteredPhoneCannotSignUpAgain() {
		refused("activity_account_login_register_tv", "912345678", RegisterActivity2.class, "another1", "another1", R.string.this_phone_had_registered);
	}

	@Test
	public void anUnknownPhoneCannotResetItsPassword() {
		refused("activity_account_login_forget_password_tv", "900000001", FindPasswordActivity.class, "whatever1", "whatever1", R.string.phone_not_register);
	}

	@Test
	public void differentPasswordsAreNotSent() {
		refused("activity_account_login_register_tv", "955777888", RegisterActivity2.class, "secret99", "secret98", R.string.act_password_not_same);
	}

	/** From the login screen's link: a phone check, then the two passwords; the form says why not and stays. */
	private void refused(String link, String phone, Class<?> form, String password, String again, int why) {
		host.tap(link);
		Steps.verifyPhone(host, "886", phone);
		Steps.setPassword(host, form, password, again);
		Steps.waitForToast(host, why);
		assertEquals(form, host.top().getClass());
	}
}
