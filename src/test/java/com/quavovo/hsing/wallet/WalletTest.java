package com.quavovo.hsing.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cwj.hsing.R;
import com.quavovo.hsing.AppHost;
import com.quavovo.hsing.StandIns;
import com.quavovo.hsing.activity.WalletActivity;
import com.quavovo.hsing.pay.billing.PlayStore;
import com.quavovo.hsing.utils.ResourceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.List;

import standin.Backend;
import java.util.function.BooleanSupplier;

/**
 * The wallet: balance and products; an unpaid purchase brings no coins, a paid one (set by the test)
 * brings them and is consumed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class WalletTest {
	@Test
	public void buyingCoinsNeedsAPaidPurchase() throws Exception {
		StandIns.start();
		AppHost host = new AppHost();
		WalletSteps.openWallet(host, "912345678", "alice123");
		assertEquals(WalletActivity.class, host.top().getClass());
		assertTrue(host.waitText("60 Coins", 5000) && host.waitText("500\n", 5000));
		String shown = AppHost.texts(host.screen());
		assertTrue(shown.indexOf("60 Coins") < shown.indexOf("330 Coins") && shown.contains("US$9.99"));

		// Unpaid: the store hands a pending purchase, the server refuses it, no coins.
		host.tapText("60 Coins");
		String failure = ResourceManager.getInstance().getString(R.string.buy_in_failure);
		assertTrue(host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return WalletSteps.toasted(failure); } }, 5000));
		assertEquals(500, Backend.state().account(100001).coin);

		// A paid store (set by this test only): the coins come and the purchase is consumed.
		Field paid = PlayStore.class.getDeclaredField("paid");
		paid.setAccessible(true);
		paid.set(null, true);
		host.tapText("330 Coins");
		assertTrue(host.waitText("830\n", 5000));
		List<String> tokens = WalletSteps.receiptTokens();
		String token = tokens.get(tokens.size() - 1);
		assertTrue(host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return PlayStore.isConsumed(token); } }, 5000));
		assertFalse(PlayStore.isConsumed(tokens.get(0)));
	}
}
