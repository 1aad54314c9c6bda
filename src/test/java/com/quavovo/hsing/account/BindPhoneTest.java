/*
 * Signs in with Facebook only, opens account binding and binds a phone. The number goes through
 * the phone check with country code 886, then a matching password pair on the second bind screen.
 * Afterwards the binding screen must show the bare number.
 */
package com.quavovo.hsing.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.TextView;

import com.cwj.hsing.R;
import com.quavovo.hsing.AppHost;
import com.quavovo.hsing.activity.AccountBindingActivity;
import com.quavovo.hsing.activity.BindPhoneActivity2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Account binding (Settings): a Facebook-only user binds a phone, checked by Account Kit, with a password. */
@RunWith(RobolectricTestRunner.class)
public class BindPhoneTest {

	@Test
	public void bindPhone() {
		AppHost host = AppHost.withStandIns();
		Steps.startAtLogin(host);
		Steps.facebookLogIn(host, "Ken Wu");
		Steps.openBinding(host);
		host.tap("activity_account_binding_mobile_btn");
		Steps.verifyPhone(host, "886", "955000111");
		Steps.setPassword(host, BindPhoneActivity2.class, "kenpass1", "kenpass1");

		// Control must return to the binding screen before its number field and button are read.
		Steps.waitForScreen(host, AccountBindingActivity.class);
		Steps.waitForToast(host, R.string.bind_success);
		assertEquals("955000111", ((TextView) host.find("activity_account_binding_mobile_tv")).getText().toString());
		assertFalse(host.find("activity_account_binding_mobile_btn").isEnabled());
	}
}
