package com.quavovo.hsing.kroom;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.cwj.hsing.R;
import com.google.gson.JsonPrimitive;
import com.quavovo.hsing.AppHost;
import com.quavovo.hsing.activity.KRoomWrapperActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * Switching rooms while in a room's song queue asks first: "think" keeps the user in the room and its
 * queue, OK leaves it for the other room.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class KRoomSwitchTest {
	private static final int ALICE = 100001, ALICES_BALLADS = 400001, ROCK_NIGHT = 400002;
	private static final String ASK = "You are in the song queue of Rock Night. Leave it for this room?";
	private final AppHost host = AppHost.withStandIns();

	@Test
	public void leavingTheSongQueueForAnotherRoomAsksFirst() {
		KRoomSteps.openLive(host, "912345678", "alice123");
		host.tapText("Rock Night");
		assertTrue(host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return host.top() instanceof KRoomWrapperActivity && in(ROCK_NIGHT); } }, 10000));
		// a song ordered: Alice is in the room's song queue
		host.tap("kroom_order_song");
		assertTrue(host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return songButton(2) != null; } }, 10000));
		host.tap("song_state_bt", 2); // downloads the song
		assertTrue(host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return songButton(2) != null && "Sing".contentEquals(songButton(2).getText()); } }, 10000));
		host.tap("song_state_bt", 2); // orders it
		assertTrue(host.waitText("Moonlight Serenade\nAlice", 8000));
		host.back(); // the song list
		host.tap("kroom_mini"); // the room screen closes, the room stays joined

		host.tapText("Alice's Ballads");
		assertTrue(host.waitText(ASK, 8000));
		host.tap("confirm_dialog_negative");
		host.idle(1000);
		assertFalse(host.top() instanceof KRoomWrapperActivity);
		assertTrue(in(ROCK_NIGHT));
		assertFalse(in(ALICES_BALLADS));

		host.tapText("Alice's Ballads");
		assertTrue(host.waitText(ASK, 8000)); // the room's event reaches the app's handler on a thread of its own
		host.tap("confirm_dialog_positive");
		assertTrue(host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return host.top() instanceof KRoomWrapperActivity && in(ALICES_BALLADS); } }, 10000));
		assertFalse(in(ROCK_NIGHT));
	}

	/** The n-th visible song row's state button ("Download", a percentage, then "Sing"); null before the list shows it. */
	private TextView songButton(int n) {
		List<View> found = AppHost.views(host.screen(), new Predicate<View>() { @Override public boolean test(View v) { return v.getId() == R.id.song_state_bt; } });
		return found.size() < n ? null : (TextView) found.get(n - 1);
	}

	private static boolean in(int rid) {
		return KRoomSteps.room(rid).getAsJsonArray("users").contains(new JsonPrimitive(ALICE));
	}
}
