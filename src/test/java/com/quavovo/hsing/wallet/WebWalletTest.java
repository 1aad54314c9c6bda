package com.quavovo.hsing.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.cwj.hsing.R;
import com.quavovo.hsing.AppHost;
import com.quavovo.hsing.StandIns;
import com.quavovo.hsing.activity.PaymentWebActivity;
import com.quavovo.hsing.utils.ResourceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.Backend;

/**
 * With the web wallet configured (pay_type 2), the Me tab's wallet opens the payment page; the
 * page's bridge gets the store's products and buys one, which ends unpaid with the app's message.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class WebWalletTest {
	private AppHost host;

	@Before
	public void setUp() {
		StandIns.start();
		host = new AppHost();
	}

	@Test
	public void theWebWalletBuysThroughTheStore() throws Exception {
		Backend.state().configure.addProperty("pay_type", 2);
		WalletSteps.openWallet(host, "912345678", "alice123");
		assertEquals(PaymentWebActivity.class, host.top().getClass());
		WebView web = (WebView) host.find("base_webview_wv");
		assertTrue(host.top().getIntent().getStringExtra("base_webview_url").contains("/payment/index.php?uid="));

		// What the page does on load and on a tap, through the app's bridge.
		Object bridge = shadowOf(web).getJavascriptInterface("JSInterface");
		bridge.getClass().getMethod("onGetProductList").invoke(bridge);
		assertTrue(host.waitFor(() -> shadowOf(web).getLastLoadedUrl().startsWith("javascript:finishProductList("), 5000));
		String list = shadowOf(web).getLastLoadedUrl();
		assertTrue(list, list.indexOf("60 Coins") < list.indexOf("330 Coins") && list.contains("US$0.99"));
		bridge.getClass().getMethod("onPayProduct", String.class).invoke(bridge, "hsing.coins.60");
		String failure = ResourceManager.getInstance().getString3(R.string.buy_in_failure);
		assertTrue(host.waitFor(() -> WalletSteps.toasted(failure), 5000));
		assertEquals(500, Backend.state().account(100001).coin);
	}
}
