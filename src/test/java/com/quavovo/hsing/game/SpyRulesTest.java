package com.quavovo.hsing.game;

import static org.junit.Assert.assertTrue;

import com.quavovo.hsing.AppHost;
import com.quavovo.hsing.activity.GRoomWrapperActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.SpyRoutes;
import java.util.function.BooleanSupplier;

/**
 * The app's branches on gold and coins, with Chen in the app: too little gold to get ready opens the
 * exchange, and too few coins for an ingot is refused with the app's own message.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class SpyRulesTest {
	static final int CHEN = 100003;

	@Test
	public void tooLittleGoldOpensTheExchangeWhichRefusesWithoutCoins() {
		AppHost host = AppHost.withStandIns();
		SpyRoutes.Store st = SpyRoutes.store();
		st.gold.put(CHEN, 5);
		st.gifted.add(CHEN);
		host.logIn("933111222", "chen2024");
		host.tapText("Live");
		assertTrue(host.waitText("Who is spy", 10000));
		host.tapText("Who is spy");
		assertTrue(host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return host.top() instanceof GRoomWrapperActivity && SpySteps.text(host, "coin_num").equals("Coin 0"); } }, 10000));
		SpySteps.tapIngot(host);
		assertTrue(host.waitText("Exchange ignot fail", 5000));
	}
}
