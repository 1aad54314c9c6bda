package com.quavovo.hsing.kroom;

import static org.junit.Assert.assertTrue;

import com.quavovo.hsing.AppHost;
import com.quavovo.hsing.fragment.LiveFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The Live tab lists the rooms for the next account too, when the one before opened it moments ago. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class LiveNextAccountTest {

	@Test
	public void theNextAccountSeesTheRooms() {
		AppHost host = AppHost.withStandIns();
		KRoomSteps.openLive(host, "912345678", "alice123");
		assertTrue(host.waitText("Rock Night", 5000));
		host.switchTo("987654321", "bob12345");
		host.tapTab(LiveFragment.class);
		assertTrue(AppHost.texts(host.screen()), host.waitText("Rock Night", 15000));
	}
}
