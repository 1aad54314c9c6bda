package com.quavovo.hsing.kroomplay;

import static org.junit.Assert.assertTrue;

import com.quavovo.hsing.AppHost;
import com.quavovo.hsing.activity.KRoomWrapperActivity;
import com.quavovo.hsing.activity.RadioLiveCreateActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The radio live from the host's side: Alice creates a talk room (cover, name), starts a live (topic,
 * tag), sees its time count down, renames the room from its owner's menu (a blank name refused) and
 * finishes the live; the create screen refuses a room without a cover and a live without a tag.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class RadioHostTest {
	private final AppHost host = AppHost.withStandIns();

	@Test
	public void createStartAndFinishALive() {
		KRoomPlaySteps.openLive(host);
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
		assertTrue(host.waitShown("start_radio_live", 8000));
		host.tap("start_radio_live");
		host.idle(500);
		if (!(host.top() instanceof RadioLiveCreateActivity)) host.tap("start_radio_live"); // after allowing the microphone
		assertTrue(host.waitTop(RadioLiveCreateActivity.class, 5000));
		host.type("radio_live_name_et", "Songs at dusk");
		host.tap("radio_live_create_tv");
		assertTrue(AppHost.toasts().contains("Please select tag"));
		host.tap("radio_live_bottom_layout");
		assertTrue(KRoomPlaySteps.waitSeen(host, "Music", 5000));
		host.tapText("Music");
		host.idle(1000);
		host.tap("radio_live_create_tv");
		assertTrue(host.waitTextIn("kroom_singer_nick_tv", "Alice", 8000) && host.waitTextIn("kroom_radio_live_short_topic_tv", "Songs a", 8000));
		assertTrue(host.text("kroom_singer_fans_tv"), host.waitTextIn("kroom_singer_fans_tv", "59:", 8000)); // counts down the live's hour
		host.tap("0x2"); // the owner's menu of the talk room she made
		assertTrue(KRoomPlaySteps.waitSeen(host, "Kroom notice", 8000) && KRoomPlaySteps.seen().contains("Radio room name"));
		host.tapText("Radio room name");
		host.type("pop_kroom_radio_notice_et", "   ");
		host.tapText("Save");
		assertTrue(host.waitToast("Input room name", 8000)); // a blank name is refused, the box stays
		host.type("pop_kroom_radio_notice_et", "Alice Radio");
		host.tapText("Save");
		assertTrue(host.waitToast("Save success", 8000));

		host.tap("kroom_min_close");
		host.tapText("Confirm");
		assertTrue(KRoomPlaySteps.waitSeen(host, "People who see", 8000));
	}
}
