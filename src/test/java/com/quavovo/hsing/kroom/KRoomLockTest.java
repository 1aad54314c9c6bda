package com.quavovo.hsing.kroom;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;

import com.google.gson.JsonPrimitive;
import com.quavovo.hsing.AppHost;
import com.quavovo.hsing.views.RoomPwdDialog;

import org.junit.Before;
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
	private static final int ALICE = 100001;
	private static final int DANGDUT_CORNER = 400004;
	private AppHost host;

	@Before
	public void setUp() {
		host = AppHost.withStandIns();
	}

	@Test
	public void aLockedRoomRefusesAWrongPasswordAndOpensOnTheRightOne() {
		KRoomSteps.room(DANGDUT_CORNER).addProperty("passwd", "2468");
		KRoomSteps.openLive(host, "912345678", "alice123");
		host.tapText("Dangdut Corner");
		assertTrue(host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return pwdDialog() != null; } }, 5000));
		assertTrue(AppHost.toasts().contains("This room is locked, enter its password"));

		host.type("temp_et", "1111");
		assertTrue(host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return AppHost.toasts().contains("Wrong room password") && pwdDialog() != null; } }, 5000));
		assertFalse(KRoomSteps.room(DANGDUT_CORNER).getAsJsonArray("users").contains(new JsonPrimitive(ALICE)));

		host.type("temp_et", "2468");
		View room = host.top().getWindow().getDecorView();
		assertTrue(host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return KRoomSteps.users(room).contains("Alice\n"); } }, 5000));
		assertTrue(KRoomSteps.room(DANGDUT_CORNER).getAsJsonArray("users").contains(new JsonPrimitive(ALICE)));
	}

	private Dialog pwdDialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d instanceof RoomPwdDialog && d.isShowing() ? d : null;
	}

}
