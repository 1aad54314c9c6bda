package com.quavovo.hsing.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotSame;

import android.app.Activity;

import com.quavovo.hsing.AppHost;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.activity.AdsActivity;
import com.quavovo.hsing.activity.MainActivity;
import com.quavovo.hsing.activity.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import java.util.function.BooleanSupplier;

/** A later start with the saved account logs in by itself. */
@RunWith(RobolectricTestRunner.class)
public class AutoLoginTest {

	@Test
	public void savedAccountLogsInAtLaunch() {
		AppHost host = AppHost.withStandIns();
		LoginSteps.logInAlice(host);
		Activity first = host.top();

		host.closeAll();
		host.launch();
		assertEquals(StartActivity.class, host.top().getClass());
		// the main screen opens, under the splash ad when the first start's ad list came in by then: skipped
		assertTrue(host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return host.top() instanceof AdsActivity || host.top() instanceof MainActivity && host.top() != first; } }, 15000));
		if (host.top() instanceof AdsActivity) host.tap("jump_text");

		assertEquals(MainActivity.class, host.top().getClass());
		assertNotSame(first, host.top());
		assertEquals(100001, HSingApplication.getInstance().getUid());
	}
}
