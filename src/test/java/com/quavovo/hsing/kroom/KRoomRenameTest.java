package com.quavovo.hsing.kroom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quavovo.hsing.AppHost;
import com.quavovo.hsing.StandIns;
import com.quavovo.hsing.activity.EditActivity;
import com.quavovo.hsing.activity.KRoomInfoActivity;
import com.quavovo.hsing.activity.KRoomWrapperActivity;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Bob, whom the seed also lists among Alice's Ballads' users, renames the room he is in, his Rock
 * Night, and writes its notice from the room information: both reach Rock Night and show there,
 * and Alice's Ballads keeps its notice.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class KRoomRenameTest {
	private static final int ALICES_BALLADS = 400001;
	private static final int ROCK_NIGHT = 400002;
	private AppHost host;

	@Before
	public void setUp() {
		StandIns.start();
		host = new AppHost();
	}

	@Test
	public void theOwnersSettingsReachTheRoomHeIsIn() {
		KRoomSteps.openLive(host, "987654321", "bob12345");
		host.tapText("Rock Night");
		assertTrue(on(KRoomWrapperActivity.class));
		host.tap("kroom_title_tv");
		assertTrue(on(KRoomInfoActivity.class));
		edit("room_owner_layout", "RockOn");
		edit("room_announcement_layout", "Loud and late");
		assertTrue(host.waitFor(new BooleanSupplier() {
			@Override
			public boolean getAsBoolean() {
				return KRoomSteps.texts(host.find("room_owner_layout")).contains("RockOn")
						&& KRoomSteps.texts(host.find("room_announcement_layout")).contains("Loud and late");
			}
		}, 5000));
		assertEquals("RockOn", KRoomSteps.room(ROCK_NIGHT).get("rname").getAsString());
		assertEquals("Loud and late", KRoomSteps.room(ROCK_NIGHT).getAsJsonObject("propers").get("bulletin").getAsString());
		assertFalse(KRoomSteps.room(ALICES_BALLADS).toString().contains("Loud and late"));
		assertFalse(AppHost.toasts().contains("Hsing net fail"));
	}

	/** Opens a setting's editor from the room information, types the text and saves it. */
	private void edit(String setting, String text) {
		host.tap(setting);
		assertTrue(on(EditActivity.class));
		host.type("edit_content_et", text);
		host.tap("edit_save_btn");
		assertTrue(on(KRoomInfoActivity.class));
	}

	private boolean on(final Class<?> screen) {
		return host.waitFor(new BooleanSupplier() {
			@Override
			public boolean getAsBoolean() {
				return screen.isInstance(host.top());
			}
		}, 5000);
	}
}
