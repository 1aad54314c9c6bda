package com.quavovo.hsing.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.GridView;

import com.quavovo.hsing.AppHost;
import com.quavovo.hsing.StandIns;
import com.quavovo.hsing.activity.MyPackActivity;
import com.quavovo.hsing.model.PackGiftItem;
import com.quavovo.hsing.utils.GiftResManager;
import com.quavovo.hsing.utils.GiftSender;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.Backend;
import standin.WalletRoutes;

/**
 * The backpack from the Me tab lists the account's free gifts for works; sending one to a work
 * (as the work's gift panel does, by its bag entry) uses it up, and a gift no longer held is refused.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class PackTest {
	private AppHost host;

	@Before
	public void setUp() {
		StandIns.start();
		host = new AppHost();
	}

	@Test
	public void aBackpackGiftIsUsedUpBySendingIt() {
		WalletSteps.openMe(host, "912345678", "alice123");
		host.tap("fragment_me_pack");
		assertEquals(MyPackActivity.class, host.top().getClass());
		assertTrue(host.waitFor(() -> AppHost.texts(host.screen()).contains("Lollipop"), 5000));
		String shown = AppHost.texts(host.screen());
		assertTrue(shown, shown.contains(" x3 ") && !shown.contains("Microphone"));

		// Send the three Lollipops of the bag to Bob's "Blue Sky", one at a time; a fourth is refused.
		PackGiftItem lollipop = (PackGiftItem) ((GridView) host.find("gridview")).getAdapter().getItem(0);
		for (int i = 0; i < 3; i++) {
			GiftSender.getInstance().sendGift(300002, 1, lollipop.mId, "1::Lollipop::Blue Sky::300002::100002::0::0", lollipop.mBid);
			host.idle(500);
		}
		assertTrue(host.waitFor(() -> bagLeft(9001) == 0, 5000));
		int charm = Backend.state().account(100002).charm;
		GiftSender.getInstance().sendGift(300002, 1, lollipop.mId, "1::Lollipop::Blue Sky::300002::100002::0::0", lollipop.mBid);
		host.idle(1000);
		assertEquals(charm, Backend.state().account(100002).charm);
		assertEquals(500, Backend.state().account(100001).coin);

		// The backpack, opened again, no longer lists it.
		host.back();
		host.tap("fragment_me_pack");
		assertEquals(MyPackActivity.class, host.top().getClass());
		host.idle(2000);
		assertEquals(0, ((GridView) host.find("gridview")).getAdapter().getCount());

		// A K room's gift list fetches the gift animations it lacks; the zip is unpacked for the player.
		GiftSender.getInstance().requestKtvGiftList(false);
		assertTrue(host.waitFor(() -> GiftResManager.getInstance().hasResource(31), 5000));
		assertEquals("gift", GiftResManager.getInstance().getLocalGiftInfo(31).getFileName());
	}

	private static int bagLeft(int bid) {
		for (com.google.gson.JsonObject b : WalletRoutes.store().bags.get(100001)) {
			if (b.get("bid").getAsInt() == bid) return b.get("num").getAsInt();
		}
		return -1;
	}
}
