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
import com.quavovo.hsing.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Backend;

/** Account binding (Settings): a phone user binds a Facebook identity. */
@RunWith(RobolectricTestRunner.class)
public class BindFacebookTest {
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
	public void bindFacebook() {
		Steps.pickCountry(host, "Taiwan");
		Steps.logIn(host, "933111222", "chen2024");
		Steps.waitForScreen(host, MainActivity.class);
		openBinding();
		host.tap("activity_account_binding_facebook_btn");
		host.type("com_facebook_login_name", "Chen Wei");
		host.tap("com_facebook_login_continue");

		Steps.waitForToast(host, R.string.bind_success);
		assertEquals("Chen Wei", ((TextView) host.find("activity_account_binding_facebook_tv")).getText().toString());
		assertFalse(host.find("activity_account_binding_facebook_btn").isEnabled());
		assertEquals(LocalIdentity.idFor("Chen Wei"), Backend.state().account(100003).fbId);
	}
}
