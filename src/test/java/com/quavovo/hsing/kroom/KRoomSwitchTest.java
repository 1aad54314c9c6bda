package com.quavovo.hsing.kroom;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonPrimitive;
import com.quavovo.hsing.AppHost;
import com.quavovo.hsing.StandIns;
import com.quavovo.hsing.activity.KRoomWrapperActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Switching rooms while in a room's song queue asks first: "think" keeps the user in the room
 * (still in its queue), OK leaves it for the other room. Without a song queued the switch asks
 * nothing (KRoomKickTest goes from room to room that way).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class KRoomSwitchTest {
	private static final int ALICE = 100001;
	private static final int ALICES_BALLADS = 400001;
	private static final int ROCK_NIGHT = 400002;
	private AppHost host;

	@Before
	public void setUp() {
		StandIns.start();
		host = new AppHost();
	}

	@Test
	public void leavingTheSongQueueForAnotherRoomAsksFirst() {
		KRoomSteps.openLive(host, "912345678", "alice123");
		host.tapText("Rock Night");
		assertTrue(host.waitFor(() -> host.top() instanceof KRoomWrapperActivity && in(ROCK_NIGHT), 5000));
		// a song ordered: Alice is in the room's song queue
		host.tap("kroom_mic_order_tv");
		host.idle(2000);
		host.tap("song_state_bt", 2);
		host.idle(2000);
		host.tap("song_state_bt", 2);
		assertTrue(host.waitFor(() -> KRoomSteps.texts(host.screen()).contains("Moonlight Serenade\nAlice"), 3000));
		host.back(); // the song list
		host.back(); // the room screen, the room stays joined

		host.tapText("Alice's Ballads");
		assertTrue(host.waitFor(() -> KRoomSteps.texts(host.screen()).contains("You are in the song queue of Rock Night. Leave it for this room?"), 2000));
		host.tap("confirm_dialog_negative");
		host.idle(1000);
		assertFalse(host.top() instanceof KRoomWrapperActivity);
		assertTrue(in(ROCK_NIGHT));
		assertFalse(in(ALICES_BALLADS));

		host.tapText("Alice's Ballads");
		host.tap("confirm_dialog_positive");
		assertTrue(host.waitFor(() -> host.top() instanceof KRoomWrapperActivity && in(ALICES_BALLADS), 5000));
		assertFalse(in(ROCK_NIGHT));
	}

	private static boolean in(int rid) {
		return KRoomSteps.room(rid).getAsJsonArray("users").contains(new JsonPrimitive(ALICE));
	}
}
