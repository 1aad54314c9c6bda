package com.quavovo.hsing.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import com.facebook.internal.LocalIdentity;
import com.quavovo.hsing.AppHost;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.StandIns;
import com.quavovo.hsing.activity.AccountLoginActivity;
import com.quavovo.hsing.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Account;
import standin.Backend;
import java.util.function.BooleanSupplier;

/** Facebook login from the guide makes the account on first use; from the login screen the same person gets it back. */
@RunWith(RobolectricTestRunner.class)
public class FacebookLoginTest {
	private AppHost host;

	@Before
	public void setUp() {
		StandIns.start();
		host = new AppHost();
	}

	@Test
	public void facebookLoginCreatesTheAccountOnceAndLogsItIn() {
		host.startApp();
		host.tap("fb_btn");
		host.type("com_facebook_login_name", "Mia Chen");
		host.tap("com_facebook_login_continue");
		Steps.waitForScreen(host, MainActivity.class);
		Account mia = Backend.state().findByFbId(LocalIdentity.idFor("Mia Chen"));
		assertNotNull(mia);
		assertEquals("Mia Chen", mia.nick);
		assertEquals(mia.uid, HSingApplication.getInstance().getUid());
		int accounts = Backend.state().accounts().size();

		host.start(new Intent(RuntimeEnvironment.getApplication(), AccountLoginActivity.class));
		host.tap("fb_btn");
		host.type("com_facebook_login_name", "Mia Chen");
		host.tap("com_facebook_login_continue");
		Steps.waitFor(host, "the main screen", new BooleanSupplier() { @Override public boolean getAsBoolean() { return host.top() instanceof MainActivity && !host.top().isFinishing(); } });
		assertEquals(accounts, Backend.state().accounts().size());
		assertEquals(mia.uid, HSingApplication.getInstance().getUid());
	}
}
