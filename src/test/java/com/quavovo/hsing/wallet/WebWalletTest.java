package com.quavovo.hsing.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.quavovo.hsing.AppHost;
import com.quavovo.hsing.StandIns;
import com.quavovo.hsing.activity.PaymentWebActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.Backend;
import java.util.function.BooleanSupplier;

/**
 * With the web wallet configured (pay_type 2), the Me tab's wallet opens the payment page; the
 * page's bridge gets the store's products (buying one is the native wallet's path: WalletTest).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class WebWalletTest {
	@Test
	public void theWebWalletListsTheStoresProducts() throws Exception {
		StandIns.start();
		AppHost host = new AppHost();
		Backend.state().configure.addProperty("pay_type", 2);
		WalletSteps.openWallet(host, "912345678", "alice123");
		assertEquals(PaymentWebActivity.class, host.top().getClass());
		WebView web = (WebView) host.find("base_webview_wv");
		assertTrue(host.top().getIntent().getStringExtra("base_webview_url").contains("/payment/index.php?uid="));

		// What the page does on load, through the app's bridge.
		Object bridge = shadowOf(web).getJavascriptInterface("JSInterface");
		bridge.getClass().getMethod("onGetProductList").invoke(bridge);
		assertTrue(host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return shadowOf(web).getLastLoadedUrl().startsWith("javascript:finishProductList("); } }, 5000));
		String list = shadowOf(web).getLastLoadedUrl();
		assertTrue(list, list.indexOf("60 Coins") < list.indexOf("330 Coins") && list.contains("US$0.99"));
	}
}
