package com.quavovo.hsing.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.cwj.hsing.R;
import com.quavovo.hsing.AppHost;
import com.quavovo.hsing.activity.AccountLoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import JNI.pack.ProtoServer;

/** The same account logging in elsewhere kicks this app back to the login screen. */
@RunWith(RobolectricTestRunner.class)
public class KickOutTest {

	@Test
	public void kickedUserSeesTheKickedMessage() {
		AppHost host = AppHost.withStandIns();
		LoginSteps.logInAlice(host);
		// Kept before the kick so its finishing state can be checked once the login screen is on
		// top.
		Activity main = host.top();

		ProtoServer.kickOut();
		assertTrue(host.waitTop(AccountLoginActivity.class, 15000));

		assertTrue(main.isFinishing() || main.isDestroyed());
		assertTrue(host.top().getIntent().getBooleanExtra("kicked", false));
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.forced_logout_prompt), AppHost.toast());
	}
}
