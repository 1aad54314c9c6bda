package com.quavovo.hsing.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cwj.hsing.R;
import com.quavovo.hsing.AppHost;
import com.quavovo.hsing.activity.AccountLoginActivity;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import JNI.pack.ProtoServer;

/**
 * What the login screen says when a login cannot go through. The tests share the app's state, so
 * they run by name: the empty-field test first, before any country zone has been picked.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LoginErrorsTest {
	private AppHost host;

	@Before
	public void setUp() {
		host = AppHost.withStandIns();
		LoginSteps.openLoginScreen(host);
		// Drops toasts raised while opening the screen, so the checks below see only this test's
		// messages.
		ShadowToast.reset();
	}

	/**
	 * Looks up the expected message in the app's own resources, so each check follows the resource
	 * text rather than a fixed copy.
	 */
	private static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	@Test
	public void wrongPasswordShowsPasswordError() {
		host.signIn("912345678", "wrong-pass");
		assertTrue(host.waitToast(string(R.string.password_error), 15000));
		assertEquals(AccountLoginActivity.class, host.top().getClass());
	}

	@Test
	public void unknownNumberOffersToRegister() {
		host.signIn("900000001", "alice123");
		// An unregistered number is answered in a confirm dialog's message, not in a toast.
		assertTrue(host.waitTextIn("confirm_dialog_message", string(R.string.phone_not_register), 15000));
		assertEquals(AccountLoginActivity.class, host.top().getClass());
	}

	@Test
	public void emptyFieldsAreRefused() {
		host.type("activity_account_login_phone_number", "912345678");
		assertFalse(host.find("activity_account_login_btn_login").isEnabled());

		host.type("activity_account_login_password", "alice123");
		host.tap("activity_account_login_btn_login");
		assertEquals(string(R.string.please_select_country_zone), AppHost.toast());
		// No protocol session exists, so the refusal happens on the screen before any login
		// request is sent.
		assertNull(ProtoServer.current());
	}
}
