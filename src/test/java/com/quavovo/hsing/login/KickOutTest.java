package com.quavovo.hsing.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.cwj.hsing.R;
import com.quavovo.hsing.AppHost;
import com.quavovo.hsing.activity.AccountLoginActivity;
import com.quavovo.hsing.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import JNI.pack.ProtoServer;
import java.util.function.BooleanSupplier;

/** The same account logging in elsewhere kicks this app back to the login screen. */
@RunWith(RobolectricTestRunner.class)
public class KickOutTest {

	@Test
	public void kickedUserSeesTheKickedMessage() {
		AppHost host = AppHost.withStandIns();
		LoginSteps.openLoginScreen(host);
		LoginSteps.logIn(host, "912345678", "alice123");
		LoginSteps.until(host, new BooleanSupplier() { @Override public boolean getAsBoolean() { return host.top() instanceof MainActivity; } });
		Activity main = host.top();

		ProtoServer.kickOut();
		LoginSteps.until(host, new BooleanSupplier() { @Override public boolean getAsBoolean() { return host.top() instanceof AccountLoginActivity; } });

		assertTrue(main.isFinishing() || main.isDestroyed());
		assertTrue(host.top().getIntent().getBooleanExtra("kicked", false));
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.forced_logout_prompt), AppHost.toast());
	}
}
