package com.quavovo.hsing.kroomplay;

import static org.junit.Assert.assertTrue;

import android.view.View;

import com.quavovo.hsing.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import JNI.pack.MicServer;
import JNI.pack.RoomGiftServer;
import JNI.pack.RoomServer;
import java.util.function.BooleanSupplier;

/**
 * A PK round in a K room, driven by Dewi (its owner) and Bob through the protocol stand-in: Alice's
 * gift counts for Bob, Bob's for Dewi, and Alice sees the result with both scores.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class KRoomPkTest {
	private static final int BOB = 100002;
	private static final int DEWI = 100004;
	private static final int DANGDUT = 400004;
	private final AppHost host = AppHost.withStandIns();

	@Test
	public void pkRunsToItsResult() {
		View room = KRoomPlaySteps.enterRoom(host, "Dangdut Corner");
		RoomServer.joinAs(DEWI, DANGDUT, "");
		RoomServer.joinAs(BOB, DANGDUT, "");
		assertTrue(MicServer.switchPKAs(DEWI, DANGDUT, 1));
		assertTrue(MicServer.joinQueueAs(BOB, DANGDUT, 5001, "Moonlight Serenade", 0));
		assertTrue(MicServer.joinQueueAs(DEWI, DANGDUT, 5004, "Cinta Pertama", 0));
		assertTrue(MicServer.startPKAs(DEWI, DANGDUT, 20));
		assertTrue(pk(room), host.waitFor(pk(room, "Bob 0 : 0 Dewi"), 8000));

		KRoomPlaySteps.sendGift(host, "Lollipop");
		assertTrue(host.waitFor(pk(room, "Bob 10 : 0 Dewi"), 10000));
		assertTrue(RoomGiftServer.giftAs(BOB, DANGDUT, DEWI, 3, 1));
		assertTrue(host.waitFor(pk(room, "Bob 10 : 50 Dewi"), 8000));

		// the round ends: its result
		assertTrue(KRoomPlaySteps.waitSeen(host, "Bob\nDewi\n10\n50", 40000));
	}

	/** The two PK singers and their tickets as KroomPKLayout shows them. */
	private static String pk(View room) {
		return KRoomPlaySteps.text(room, "kroom_pk_name1") + " " + KRoomPlaySteps.text(room, "kroom_pk_num1") + " : "
				+ KRoomPlaySteps.text(room, "kroom_pk_num2") + " " + KRoomPlaySteps.text(room, "kroom_pk_name2");
	}

	/** Whether KroomPKLayout shows the singers and tickets. */
	private static BooleanSupplier pk(final View room, final String shown) {
		return new BooleanSupplier() { @Override public boolean getAsBoolean() { return pk(room).equals(shown); } };
	}
}
