package com.quavovo.hsing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quavovo.hsing.activity.AccountLoginActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The first start opens the guide; with no saved account, a later start (and the guide's "has account") opens the login screen. */
@RunWith(RobolectricTestRunner.class)
public class LoginScreenTest {
	private AppHost host;

	@Before
	public void setUp() {
		StandIns.start();
		host = new AppHost();
	}

	@Test
	public void noSavedAccountOpensTheLoginScreen() {
		host.startApp();
		host.tap("activity_guide_login_btn");
		assertEquals(AccountLoginActivity.class, host.top().getClass());
		host.launch();
		assertTrue(host.waitTop(AccountLoginActivity.class, 10000));
	}
}
