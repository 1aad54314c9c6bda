package com.quavovo.hsing.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.quavovo.hsing.AppHost;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.activity.AccountLoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Facebook login from the guide makes the account on first use; from the login screen the same person gets it back. */
@RunWith(RobolectricTestRunner.class)
public class FacebookLoginTest {

	@Test
	public void facebookLoginCreatesTheAccountOnceAndLogsItIn() {
		AppHost host = AppHost.withStandIns();
		host.startApp();
		Steps.facebookLogIn(host, "Mia Chen");
		int uid = HSingApplication.getInstance().getUid();
		assertTrue(uid > 0);

		host.start(new Intent(RuntimeEnvironment.getApplication(), AccountLoginActivity.class));
		Steps.facebookLogIn(host, "Mia Chen");
		assertEquals(uid, HSingApplication.getInstance().getUid());
	}
}
