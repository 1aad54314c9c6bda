package com.quavovo.hsing.kroom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quavovo.hsing.AppHost;
import com.quavovo.hsing.activity.KRoomWrapperActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Bob renames his talk room and writes its notice from the room's menu (RadioMorePopup): both reach
 * Bob's Talk, not Alice's Ballads, where the seed also lists him; the notice is there when he comes back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class KRoomRenameTest {
	private final AppHost host = AppHost.withStandIns();

	@Test
	public void theOwnersSettingsReachTheRoomHeIsIn() {
		KRoomSteps.openLive(host, "987654321", "bob12345");
		host.tapText("Talk rooms");
		assertTrue(AppHost.texts(host.screen()), host.waitSeen("Bob's Talk", 8000));
		host.tapText("Bob's Talk");
		assertTrue(host.waitSeen("Room number 400003", 8000));
		assertTrue(host.top() instanceof KRoomWrapperActivity);

		edit("Kroom notice", "Loud and late", "Publish now");
		edit("Radio room name", "Bob FM", "Save");
		assertTrue(host.waitToast("Save success", 8000));
		assertEquals("Bob FM", KRoomSteps.room(400003).get("rname").getAsString());
		host.back(); // leaves the room and, once the list has its new name, enters it again
		host.tap("confirm_dialog_positive");
		assertTrue(host.waitSeen("Bob FM", 8000));
		host.tapText("Bob FM");
		assertTrue(host.waitSeen("Room number 400003", 8000));
		open("Kroom notice", "Publish now");
		assertTrue(host.waitSeen("Loud and late", 8000));
		assertFalse(KRoomSteps.room(400001).toString().contains("Loud and late"));
		assertFalse(AppHost.toasts().contains("Hsing net fail"));
	}

	/** Opens a setting's popup from the room's menu, types the text into it and sends it. */
	private void edit(String setting, String text, String send) {
		open(setting, send);
		host.type("pop_kroom_radio_notice_et", text);
		host.tapText(send);
	}

	private void open(String setting, String send) {
		host.tap("0x2");
		assertTrue(host.waitSeen(setting, 8000));
		host.tapText(setting);
		assertTrue(host.waitSeen(send, 8000));
	}
}
