package com.quavovo.hsing.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quavovo.hsing.AppHost;
import com.quavovo.hsing.StandIns;
import com.quavovo.hsing.dialog.SignInBeanDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import standin.Backend;
import standin.WalletRoutes;
import java.util.function.BooleanSupplier;

/**
 * Signing in on the last day of the five-day cycle (Chen has signed in four days in a row) opens
 * the box: the treasure popup shows its reward, which the account gets with the day's beans.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class SignInBoxTest {
	@Test
	public void theCyclesLastDayOpensTheBox() {
		StandIns.start();
		AppHost host = new AppHost();
		WalletSteps.openMe(host, "933111222", "chen2024");
		WalletSteps.openSignIn(host);
		assertTrue(AppHost.texts(host.find("sign_in_tip_tv")), AppHost.texts(host.find("sign_in_tip_tv")).startsWith("4 days"));

		host.tap("sign_in_tv");
		assertTrue(host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return !AppHost.popups().isEmpty() && host.find("stv_gift").isShown(); } }, 5000));
		assertEquals("20 Coins", AppHost.texts(host.find("stv_gift")).trim());
		assertTrue(!(ShadowDialog.getLatestDialog() instanceof SignInBeanDialog));
		assertEquals(30, WalletRoutes.beans(Backend.state(), 100003));

		// A tap on the popup closes it; the wallet shows the coins.
		host.tap("rl_bg");
		assertTrue(AppHost.popups().isEmpty());
		host.tap("fragment_me_wallet");
		assertTrue(host.waitText("60 Coins", 5000) && host.waitText("20\n", 5000));
	}
}
