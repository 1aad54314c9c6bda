package com.quavovo.hsing.kroom2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.quavovo.hsing.AppHost;
import com.quavovo.hsing.StandIns;
import com.quavovo.hsing.activity.KRoomWrapperActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import JNI.pack.RadioServer;
import JNI.pack.RoomServer;

/**
 * A radio live: Bob, the owner of the talk room "Bob's Talk", hosts from his own library (driven
 * through the protocol stand-in); Alice, in the app, listens. She sees the live start with its
 * topic; when Bob closes it Alice sees the end of the live with its listeners (Dewi, who was in the
 * room, and her). Dewi, who does not own the room, may not start a live in it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class RadioLiveTest {
	private static final int BOB = 100002;
	private static final int DEWI = 100004;
	private static final int TALK = 400003;
	private AppHost host;

	@Before
	public void setUp() {
		StandIns.start();
		host = new AppHost();
	}

	@Test
	public void liveStartsIsHeardAndCloses() {
		Kroom2Steps.openLive(host);
		host.tapText("Talk rooms");
		assertTrue(host.waitFor(() -> AppHost.texts(host.screen()).contains("Bob's Talk"), 10000));
		host.tapText("Bob's Talk");
		assertTrue(host.waitFor(() -> host.top() instanceof KRoomWrapperActivity, 10000));
		View room = host.top().getWindow().getDecorView();
		assertTrue(host.waitFor(() -> AppHost.texts(room).contains("Alice"), 10000));

		RoomServer.joinAs(BOB, TALK, "");
		RoomServer.joinAs(DEWI, TALK, "");
		assertFalse(RadioServer.createLiveAs(DEWI, TALK, "Not mine", "Chat"));
		assertTrue(RadioServer.createLiveAs(BOB, TALK, "Late night songs", "Chat"));
		assertTrue(host.waitFor(() -> Kroom2Steps.text(room, "kroom_mic_singer_tv").equals("Live Bob: Late night songs"), 8000));

		host.idle(1000);
		assertTrue(RadioServer.closeLiveAs(BOB, TALK));
		assertTrue(host.waitFor(() -> Kroom2Steps.seen().contains("People who see\n2"), 10000));
		assertEquals(false, Kroom2Steps.room(TALK).get("live").getAsBoolean());
	}
}
