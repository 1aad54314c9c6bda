package com.quavovo.hsing.kroomplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.google.gson.JsonObject;
import com.quavovo.hsing.AppHost;
import com.quavovo.hsing.activity.KRoomWrapperActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import JNI.pack.MicServer;
import JNI.pack.RoomServer;
import standin.Backend;
import java.util.function.BooleanSupplier;

/**
 * A gift to the singer in a K room (Dewi sings through the protocol stand-in): paid, broadcast once to
 * the room and shown; with too few coins the app offers its recharge message.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class KRoomGiftTest {
	private static final int ALICE = 100001;
	private static final int DEWI = 100004;
	private static final int DANGDUT = 400004;
	private final AppHost host = AppHost.withStandIns();

	@Test
	public void giftToTheSinger() {
		View room = KRoomPlaySteps.enterRoom(host, "Dangdut Corner");
		RoomServer.joinAs(DEWI, DANGDUT, "");
		assertTrue(MicServer.joinQueueAs(DEWI, DANGDUT, 5004, "Cinta Pertama", 0));
		assertTrue(host.waitTextIn("kroom_singer_nick_tv", "Dewi", 10000));

		KRoomPlaySteps.sendGift(host, "Lollipop");
		assertTrue(host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return AppHost.texts(room).contains("Lollipop"); } }, 10000));
		// the app sends each gift again after 3 s; the room shows it once
		host.idle(4000);
		assertEquals(1, gifts(DEWI));

		// too few coins: nothing is taken, the app's own message offers the wallet
		Backend.state().account(ALICE).coin = 5;
		KRoomPlaySteps.sendGift(host, "Lollipop");
		assertTrue(KRoomPlaySteps.waitSeen(host, "Error 10022", 10000));
		assertTrue(host.top() instanceof KRoomWrapperActivity);
	}

	/** The gifts the user's library received. */
	private static int gifts(int uid) {
		int n = 0;
		for (JsonObject line : MicServer.received(uid)) if (line.get("method").getAsInt() == 628) n++;
		return n;
	}
}
