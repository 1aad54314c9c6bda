package com.quavovo.hsing.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.widget.TextView;

import com.cwj.hsing.R;
import com.facebook.internal.LocalIdentity;
import com.quavovo.hsing.AppHost;
import com.quavovo.hsing.StandIns;
import com.quavovo.hsing.activity.AccountBindingActivity;
import com.quavovo.hsing.activity.BindPhoneActivity2;
import com.quavovo.hsing.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Account;
import standin.Backend;

/** Account binding (Settings): a Facebook-only user binds a phone, checked by Account Kit, with a password. */
@RunWith(RobolectricTestRunner.class)
public class BindPhoneTest {
	private AppHost host;

	@Before
	public void setUp() {
		StandIns.start();
		host = new AppHost();
		Steps.startAtLogin(host);
	}

	private void openBinding() {
		host.start(new Intent(RuntimeEnvironment.getApplication(), AccountBindingActivity.class));
		host.idle(0);
	}

	@Test
	public void bindPhone() {
		host.tap("fb_btn");
		host.type("com_facebook_login_name", "Ken Wu");
		host.tap("com_facebook_login_continue");
		Steps.waitForScreen(host, MainActivity.class);
		openBinding();
		host.tap("activity_account_binding_mobile_btn");
		Steps.verifyPhone(host, "886", "955000111");
		Steps.waitForScreen(host, BindPhoneActivity2.class);
		host.type("set_password_et", "kenpass1");
		host.type("set_password_again_et", "kenpass1");
		host.tap("set_password_submit_btn");

		Steps.waitForScreen(host, AccountBindingActivity.class);
		Steps.waitForToast(host, R.string.bind_success);
		assertEquals("955000111", ((TextView) host.find("activity_account_binding_mobile_tv")).getText().toString());
		assertFalse(host.find("activity_account_binding_mobile_btn").isEnabled());
		Account ken = Backend.state().findByFbId(LocalIdentity.idFor("Ken Wu"));
		assertEquals("+886-955000111", ken.mobile());
	}
}
