package com.quavovo.hsing.kroomplay;

import static org.junit.Assert.assertTrue;

import com.quavovo.hsing.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import JNI.pack.RoomGiftServer;

/**
 * A red envelope in a K room (Bob sends 30 coins in three shares through the protocol stand-in): Alice
 * opens it and gets her share; opening it again is refused with the backend's message.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class RedEnvelopeTest {
	private static final int ALICE = 100001;
	private static final int BOB = 100002;
	private static final int ROCK_NIGHT = 400002;
	private final AppHost host = AppHost.withStandIns();

	@Test
	public void opensOnceNotTwice() {
		KRoomPlaySteps.enterRoom(host, "Rock Night");
		JNI.pack.RoomServer.joinAs(BOB, ROCK_NIGHT, "");
		assertTrue(RoomGiftServer.redEnvelopeAs(BOB, ROCK_NIGHT, 30, 3));
		assertTrue(KRoomPlaySteps.waitSeen(host, "Cai hongbao tips", 10000));

		host.tap("iv_cai_hongbao");
		assertTrue(KRoomPlaySteps.waitSeen(host, "Hongbao receive success", 10000));
		assertTrue(KRoomPlaySteps.seen().contains("10\n"));
		host.tap("iv_close2");

		// announced again (two shares are left): a second open is refused
		RoomGiftServer.announceRedEnvelopes(ROCK_NIGHT);
		assertTrue(KRoomPlaySteps.waitSeen(host, "Cai hongbao tips", 10000));
		host.tap("iv_cai_hongbao");
		assertTrue(KRoomPlaySteps.waitSeen(host, "You have already opened this red envelope", 10000));
	}
}
