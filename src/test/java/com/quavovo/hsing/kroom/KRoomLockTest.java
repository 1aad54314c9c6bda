/*
 * Sets a password on a backend room, then checks that the app gates entry on it: a lock toast and
 * dialog, a wrong code refused while the dialog stays, and the right code admitting Alice.
 */
package com.quavovo.hsing.kroom;

import static org.junit.Assert.assertTrue;

import com.quavovo.hsing.AppHost;
import com.quavovo.hsing.views.RoomPwdDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

/**
 * A locked room (password 2468) asks for its password in RoomPwdDialog, refuses a wrong one and
 * opens on the right one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class KRoomLockTest {

	@Test
	public void aLockedRoomRefusesAWrongPasswordAndOpensOnTheRightOne() {
		AppHost host = AppHost.withStandIns();
		// Set before login, so the room is already locked when the Live list loads.
		KRoomSteps.room(400004).addProperty("passwd", "2468");
		KRoomSteps.openLive(host, "912345678", "alice123");
		host.tapText("Dangdut Corner");
		assertTrue(host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return asks(); } }, 5000));
		assertTrue(AppHost.toasts().contains("This room is locked, enter its password"));

		host.type("temp_et", "1111");
		// The dialog must still show after the refusal, so the next code goes into the same field.
		assertTrue(host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return AppHost.toasts().contains("Wrong room password") && asks(); } }, 5000));

		host.type("temp_et", "2468");
		assertTrue(KRoomSteps.waitUser(host, host.top().getWindow().getDecorView(), "Alice\n", true));
	}

	/** Whether RoomPwdDialog shows. */
	private static boolean asks() {
		// Only the newest dialog counts, so another dialog opened over it makes this false.
		return ShadowDialog.getLatestDialog() instanceof RoomPwdDialog && ShadowDialog.getLatestDialog().isShowing();
	}
}
