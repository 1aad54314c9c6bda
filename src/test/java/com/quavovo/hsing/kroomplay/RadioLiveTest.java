package com.quavovo.hsing.kroomplay;

import static org.junit.Assert.assertTrue;

import com.google.gson.JsonParser;
import com.quavovo.hsing.AppHost;
import com.quavovo.hsing.activity.KRoomWrapperActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import JNI.pack.ProtoServer;
import JNI.pack.RadioServer;
import JNI.pack.RoomServer;

/**
 * A radio live heard in the app: Alice enters Bob's talk room while his live runs and sees its topic and
 * its host; Bob (through the protocol stand-in) ends it and starts another, which she sees with its
 * topic; when he closes it she sees its end.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class RadioLiveTest {
	private static final int BOB = 100002;
	private static final int DEWI = 100004;
	private static final int TALK = 400003;
	private final AppHost host = AppHost.withStandIns();

	@Test
	public void liveStartsIsHeardAndCloses() {
		KRoomPlaySteps.openLive(host);
		host.tapText("Talk rooms");
		assertTrue(host.waitText("Bob's Talk", 10000));
		host.tapText("Bob's Talk");
		assertTrue(host.waitTop(KRoomWrapperActivity.class, 10000));
		assertTrue(AppHost.texts(host.screen()), host.waitText("Room number 400003", 10000));
		assertTrue(host.waitTextIn("kroom_radio_live_short_topic_tv", "Late ni", 8000) && host.waitTextIn("kroom_singer_fans_tv", "1 fans", 8000));

		// a room line of a method this app does not know (607) is passed over: the room's lines go on
		ProtoServer.push(JsonParser.parseString("{\"callback_type\":17,\"method\":607}").getAsJsonObject());
		RoomServer.joinAs(BOB, TALK, "");
		RoomServer.joinAs(DEWI, TALK, "");
		assertTrue(RadioServer.closeLiveAs(BOB, TALK));
		assertTrue(RadioServer.createLiveAs(BOB, TALK, "Songs at dusk", "Chat"));
		assertTrue(host.waitTextIn("kroom_singer_nick_tv", "Bob", 8000) && host.waitTextIn("kroom_radio_live_short_topic_tv", "Songs a", 8000));

		host.idle(1000);
		assertTrue(RadioServer.closeLiveAs(BOB, TALK));
		assertTrue(KRoomPlaySteps.waitSeen(host, "People who see", 10000));
	}
}
