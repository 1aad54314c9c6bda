package com.quavovo.hsing.kroom2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.quavovo.hsing.AppHost;
import com.quavovo.hsing.activity.KRoomWrapperActivity;
import com.quavovo.hsing.activity.RadioLiveCreateActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.Backend;
import standin.State;
import java.util.function.BooleanSupplier;

/**
 * The radio live from the host's side: Alice creates a talk room from "My room" of the talk rooms
 * (a cover from the camera, a name), is taken into it, starts a live (topic, a tag from
 * Radio.LiveTag) and finishes it, which ends in the live's summary. The create screen refuses a
 * room without a cover and a live without a tag, with the app's own messages.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class RadioHostTest {
	private AppHost host;

	@Before
	public void setUp() {
		host = AppHost.withStandIns();
	}

	@Test
	public void createStartAndFinishALive() {
		Kroom2Steps.openLive(host);
		host.tapText("Talk rooms");
		host.idle(1000);
		host.tapText("My room", 2);
		host.idle(2000);
		host.tap("create_tv", 2);
		assertTrue(host.waitTop(RadioLiveCreateActivity.class, 5000));
		host.type("radio_live_name_et", "Alice FM");
		host.tap("radio_live_create_tv");
		assertTrue(AppHost.toasts().contains("Please select cover"));
		host.tap("radio_live_cover_iv");
		host.tapText("Photograph");
		host.idle(1000);
		host.tap("radio_live_create_tv");
		assertTrue(host.waitTop(KRoomWrapperActivity.class, 8000));
		JsonObject room = room("Alice FM");
		assertNotNull(room);
		assertEquals(1, room.get("type").getAsInt());
		assertEquals(100001, room.get("owner").getAsInt());
		assertFalse(room.get("pic_url").getAsString().isEmpty());

		View screen = host.top().getWindow().getDecorView();
		assertTrue(host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return screen.findViewById(com.cwj.hsing.R.id.start_radio_live).isShown(); } }, 8000));
		host.tap("start_radio_live");
		host.idle(500);
		if (!(host.top() instanceof RadioLiveCreateActivity)) host.tap("start_radio_live"); // after allowing the microphone
		assertTrue(host.waitTop(RadioLiveCreateActivity.class, 5000));
		host.type("radio_live_name_et", "Songs at dusk");
		host.tap("radio_live_create_tv");
		assertTrue(AppHost.toasts().contains("Please select tag"));
		host.tap("radio_live_bottom_layout");
		assertTrue(host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return Kroom2Steps.seen().contains("Music"); } }, 5000));
		host.tapText("Music");
		host.idle(1000);
		host.tap("radio_live_create_tv");
		assertTrue(host.waitFor(new BooleanSupplier() {
			@Override
			public boolean getAsBoolean() {
				return Kroom2Steps.text(screen, "kroom_singer_nick_tv").equals("Alice")
					&& AppHost.texts(screen.findViewById(com.cwj.hsing.R.id.kroom_radio_live_short_topic_tv)).contains("Songs a");
			}
		}, 8000));

		host.tap("kroom_min_close");
		host.tapText("Confirm");
		assertTrue(host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return Kroom2Steps.seen().contains("People who see"); } }, 8000));
	}

	private static JsonObject room(String name) {
		for (JsonElement e : State.array(Backend.state().seed, "rooms")) {
			if (e.getAsJsonObject().has("rname") && name.equals(e.getAsJsonObject().get("rname").getAsString())) return e.getAsJsonObject();
		}
		return null;
	}
}
