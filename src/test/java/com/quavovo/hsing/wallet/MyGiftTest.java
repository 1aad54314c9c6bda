package com.quavovo.hsing.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quavovo.hsing.AppHost;
import com.quavovo.hsing.StandIns;
import com.quavovo.hsing.activity.MyGiftActivity;
import com.quavovo.hsing.activity.UserSpaceActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The gifts a user received: after Alice sends Bob's "Blue Sky" a Lollipop, Bob's page
 * (Achievements) opens his received gifts, which list it under works; her own (Me tab) are none.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class MyGiftTest {
	private AppHost host;

	@Before
	public void setUp() {
		StandIns.start();
		host = new AppHost();
	}

	@Test
	public void aGiftSentShowsAmongTheSingersGifts() {
		host.logIn("912345678", "alice123");
		assertTrue(host.waitFor(() -> AppHost.texts(host.screen()).contains("Blue Sky"), 5000));
		host.tap("song_friends_layout");
		assertTrue(host.waitFor(() -> AppHost.texts(host.screen()).contains("Gift 4"), 5000));
		host.tap("friends_song_send_gift_tv");
		assertTrue(host.waitFor(() -> AppHost.popups().stream().anyMatch(p -> AppHost.texts(p).contains("Lollipop")), 5000));
		host.tapText("Lollipop");
		host.tap("bottom_layout_send_gift_tv");
		assertTrue(host.waitFor(() -> AppHost.texts(host.screen()).contains("Gift 5"), 5000));

		host.tap("friends_song_avatar");
		assertEquals(UserSpaceActivity.class, host.top().getClass());
		host.idle(2000);
		host.tapText("Achievements");
		host.tap("gift_rlayout");
		assertEquals(MyGiftActivity.class, host.top().getClass());
		assertTrue(host.waitFor(() -> AppHost.texts(host.screen()).contains("Lollipop"), 5000));
		String shown = AppHost.texts(host.screen());
		assertTrue(shown, shown.contains("×1\nLollipop\n"));

		// Alice's own gifts, from the Me tab: none received.
		while (host.top().getClass() != com.quavovo.hsing.activity.MainActivity.class) host.back();
		WalletSteps.openTab(host, com.quavovo.hsing.fragment.MeFragment.class);
		host.tap("fragment_me_gift_ll");
		assertEquals(MyGiftActivity.class, host.top().getClass());
		assertTrue(host.waitFor(() -> AppHost.texts(host.top().getWindow().getDecorView()).contains("Not receive gifts"), 10000));
		assertTrue(!AppHost.texts(host.top().getWindow().getDecorView()).contains("Lollipop"));
	}
}
