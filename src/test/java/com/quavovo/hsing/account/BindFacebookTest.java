package com.quavovo.hsing.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.TextView;

import com.cwj.hsing.R;
import com.quavovo.hsing.AppHost;
import com.quavovo.hsing.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Account binding (Settings): a phone user binds a Facebook identity. */
@RunWith(RobolectricTestRunner.class)
public class BindFacebookTest {

	@Test
	public void bindFacebook() {
		AppHost host = AppHost.withStandIns();
		Steps.startAtLogin(host);
		Steps.pickCountry(host, "Taiwan");
		Steps.logIn(host, "933111222", "chen2024");
		Steps.waitForScreen(host, MainActivity.class);
		Steps.openBinding(host);
		host.tap("activity_account_binding_facebook_btn");
		host.type("com_facebook_login_name", "Chen Wei");
		host.tap("com_facebook_login_continue");

		// Waiting for the success toast lets the bind finish before the screen is read. The name
		// typed above must then appear, and the disabled button means a second bind is not
		// offered.
		Steps.waitForToast(host, R.string.bind_success);
		assertEquals("Chen Wei", ((TextView) host.find("activity_account_binding_facebook_tv")).getText().toString());
		assertFalse(host.find("activity_account_binding_facebook_btn").isEnabled());
	}
}
