package com.quavovo.hsing.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quavovo.hsing.AppHost;
import com.quavovo.hsing.StandIns;
import com.quavovo.hsing.activity.PaymentWebActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import standin.Backend;

/**
 * With the MyCard wallet configured (pay_type 1), the Me tab's wallet opens the MyCard page, which
 * names the user by the session token only; the page shows that account's balance.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class MyCardWalletTest {
	private AppHost host;

	@Before
	public void setUp() {
		StandIns.start();
		host = new AppHost();
	}

	@Test
	public void theMyCardPageShowsTheBalanceOfTheTokensAccount() throws Exception {
		Backend.state().configure.addProperty("pay_type", 1);
		WalletSteps.openWallet(host, "987654321", "bob12345");
		assertEquals(PaymentWebActivity.class, host.top().getClass());
		String url = host.top().getIntent().getStringExtra("base_webview_url");
		assertTrue(url, url.contains("/mycard_activity/index.php?token=") && url.contains("&pay_type=1") && !url.contains("uid="));
		assertTrue(fetch(url).contains("<p id=\"balance\">120 coins</p>"));
		// A token no session holds names nobody.
		assertTrue(fetch(url.replaceAll("token=[0-9a-f]+", "token=0")).contains("Please log in again"));
	}

	private static String fetch(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
