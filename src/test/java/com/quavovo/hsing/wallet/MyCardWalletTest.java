package com.quavovo.hsing.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quavovo.hsing.AppHost;
import com.quavovo.hsing.StandIns;
import com.quavovo.hsing.activity.PaymentWebActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.Backend;

/**
 * With the MyCard wallet configured (pay_type 1), the Me tab's wallet opens the MyCard page, which
 * names the user by the session token only.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class MyCardWalletTest {
	@Test
	public void theMyCardPageNamesTheUserByTheSessionToken() {
		StandIns.start();
		AppHost host = new AppHost();
		Backend.state().configure.addProperty("pay_type", 1);
		WalletSteps.openWallet(host, "987654321", "bob12345");
		assertEquals(PaymentWebActivity.class, host.top().getClass());
		String url = host.top().getIntent().getStringExtra("base_webview_url");
		assertTrue(url, url.contains("/mycard_activity/index.php?token=") && url.contains("&pay_type=1") && !url.contains("uid="));
	}
}
