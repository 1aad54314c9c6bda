package com.quavovo.hsing.kroom;

import static org.junit.Assert.assertTrue;

import android.view.View;

import com.google.gson.JsonObject;
import com.quavovo.hsing.AppHost;
import com.quavovo.hsing.activity.KRoomWrapperActivity;
import com.quavovo.hsing.agora.AgoraImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import JNI.pack.RoomServer;
import java.util.function.BooleanSupplier;

/**
 * In a K room from the Live tab: users, the voice channel, chat with Bob (through the protocol
 * stand-in, as his own library would), leaving.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class KRoomSessionTest {
	private static final int ALICE = 100001;
	private static final int BOB = 100002;
	private static final int ROCK_NIGHT = 400002;
	private final AppHost host = AppHost.withStandIns();

	@Test
	public void enterChatSitAndLeave() {
		View room = KRoomSteps.enterRoom(host, "Rock Night");
		// the users already there and Alice herself
		assertTrue(KRoomSteps.users(room), KRoomSteps.waitUser(host, room, "Dewi\n", true) && KRoomSteps.waitUser(host, room, "Alice\n", true));
		// the room's voice channel, joined with the key the room gave
		assertTrue(host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return "kroom_400002".equals(agora("channelName")) && Boolean.FALSE.equals(agora("stopped")); } }, 3000));

		// Bob comes in and both speak; each sees both lines
		RoomServer.joinAs(BOB, ROCK_NIGHT, "");
		assertTrue(KRoomSteps.waitUser(host, room, "Bob\n", true));
		host.tap("chat_bottombar_input");
		host.type("edit_item_input", "hello room");
		host.tap("chat_bottombar_action");
		assertTrue(RoomServer.sendTextAs(BOB, "hi Alice"));
		assertTrue(host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return AppHost.texts(room).contains("hello room") && AppHost.texts(room).contains("hi Alice"); } }, 3000));
		assertTrue(received(BOB, 605, "\"msg\":\"hello room\""));

		// leave (back closes the chat input, then asks first): off the user list, Bob is told
		host.back();
		host.back();
		host.tap("confirm_dialog_positive");
		assertTrue(host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return !(host.top() instanceof KRoomWrapperActivity); } }, 5000));
		assertTrue(host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return received(BOB, 603, "\\\"uid\\\":" + ALICE); } }, 2000));
		assertTrue(host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return Boolean.TRUE.equals(agora("stopped")); } }, 5000));
	}

	/** A field of the app's voice engine wrapper. */
	private static Object agora(String field) {
		try {
			java.lang.reflect.Field f = AgoraImpl.class.getDeclaredField(field);
			f.setAccessible(true);
			return f.get(AgoraImpl.getInstance());
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Whether the user's library received a line of that method holding the text. */
	private static boolean received(int uid, int method, String text) {
		for (JsonObject line : RoomServer.received(uid)) {
			if (line.get("method").getAsInt() == method && line.toString().contains(text)) return true;
		}
		return false;
	}
}
