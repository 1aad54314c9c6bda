package com.quavovo.hsing.kroom;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;

import com.cwj.hsing.R;

import com.quavovo.hsing.AppHost;
import com.quavovo.hsing.activity.KRoomWrapperActivity;
import com.quavovo.hsing.views.card.KRoomUserCardDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import JNI.pack.RoomServer;
import com.google.gson.JsonPrimitive;
import java.util.function.BooleanSupplier;

/**
 * Kicks: the owner mutes a guest and puts him out from the user card; the owner of another room
 * (Bob, through the protocol stand-in) puts the app user out, who may not come back for a while.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class KRoomKickTest {
	private static final int ALICE = 100001, BOB = 100002, CHEN = 100003, ROCK_NIGHT = 400002;
	@Test
	public void anAdminKicksALowerRoleOut() {
		AppHost host = AppHost.withStandIns();
		// Alice owns her room: the card's manager entry puts Chen out
		KRoomSteps.openLive(host, "912345678", "alice123");
		host.tapText("Alice's Ballads");
		View room = host.top().getWindow().getDecorView();
		assertTrue(KRoomSteps.waitUser(host, room, "Chen\n", true));
		host.tap("kroom_audience_more"); // the users' drawer
		assertTrue(host.waitText("Chen", 5000));
		host.tapText("Chen");
		// the card opens under a loading dialog that closes once Chen's profile has loaded
		assertTrue(host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return card() != null && !(ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog() != card()); } }, 5000));
		// the mute label silences Chen in the room
		card().findViewById(R.id.kroom_card_mute_tv).performClick();
		assertTrue(host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return KRoomSteps.room(400001).has("blacks") && KRoomSteps.room(400001).getAsJsonArray("blacks").contains(new JsonPrimitive(CHEN)); } }, 5000));
		View manager = card().findViewById(R.id.kroom_card_manager_tv);
		assertTrue(manager.isShown());
		manager.performClick();
		assertTrue(KRoomSteps.waitUser(host, room, "Chen\n", false));

		// In Bob's own room he puts Alice out, and for ten minutes she may not come back
		host.back(); // the card
		host.tap("kroom_mini"); // the room screen closes, the room stays joined
		host.tapText("Rock Night");
		assertTrue(host.waitTop(KRoomWrapperActivity.class, 5000) && KRoomSteps.waitUser(host, host.top().getWindow().getDecorView(), "Alice\n", true));
		RoomServer.joinAs(BOB, ROCK_NIGHT, "");
		assertTrue(RoomServer.kickAs(BOB, ALICE, 10, "noise"));
		assertTrue(host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return !(host.top() instanceof KRoomWrapperActivity); } }, 3000));
		host.tapText("Rock Night");
		assertTrue(host.waitToast("You were removed from this room, try again later", 5000));
	}

	/** The user card showing, if any. */
	private static Dialog card() {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof KRoomUserCardDialog && d.isShowing()) return d;
		}
		return null;
	}
}
