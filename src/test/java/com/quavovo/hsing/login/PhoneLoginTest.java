package com.quavovo.hsing.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quavovo.hsing.AppHost;
import com.quavovo.hsing.StandIns;
import com.quavovo.hsing.activity.MainActivity;
import com.quavovo.hsing.database.AccountDbHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Phone number and password on the login screen. */
@RunWith(RobolectricTestRunner.class)
public class PhoneLoginTest {

	@Test
	public void seedAccountLandsOnTheMainScreenAndIsSaved() {
		StandIns.start();
		AppHost host = new AppHost();
		LoginSteps.openLoginScreen(host);
		LoginSteps.logIn(host, "912345678", "alice123");
		LoginSteps.until(host, () -> host.top() instanceof MainActivity);

		assertTrue(host.top().getIntent().getBooleanExtra("extra_is_show_ad", false));
		assertEquals("+886-912345678", AccountDbHelper.getInstance(RuntimeEnvironment.getApplication()).getLatestAccount().number);
	}
}
