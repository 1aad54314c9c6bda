package com.quavovo.hsing.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quavovo.hsing.AppHost;
import com.quavovo.hsing.StandIns;
import com.quavovo.hsing.activity.BaseWebViewActivity;
import com.quavovo.hsing.dialog.SignInBeanDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import java.util.function.BooleanSupplier;

/**
 * The daily sign-in from the Me tab gives the day's beans once (the bean dialog shows them); a
 * second try the same day is not offered; the Recommend tab's task menu item opens the task centre.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class SignInTest {
	@Test
	public void signingInTodayGivesItsRewardOnce() {
		StandIns.start();
		AppHost host = new AppHost();
		WalletSteps.openMe(host, "912345678", "alice123");
		WalletSteps.openSignIn(host);
		assertTrue(host.find("sign_in_tv").isEnabled());

		// Day 3 of the cycle (two days signed in a row): 15 beans.
		host.tap("sign_in_tv");
		assertTrue(host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return ShadowDialog.getLatestDialog() instanceof SignInBeanDialog; } }, 5000));
		assertEquals("x15", AppHost.texts(host.find("bean_tv")).trim());
		host.back();

		// Again today: the dialog offers no sign-in.
		WalletSteps.openSignIn(host);
		assertFalse(host.find("sign_in_tv").isEnabled());
		host.back();

		// The task centre from the Recommend tab's menu.
		WalletSteps.openTab(host, com.quavovo.hsing.fragment.RecommendFragment.class);
		host.tap("menu_task");
		assertEquals(BaseWebViewActivity.class, host.top().getClass());
		assertTrue(host.top().getIntent().getStringExtra("base_webview_url").contains("/html/task/index.html"));
	}
}
