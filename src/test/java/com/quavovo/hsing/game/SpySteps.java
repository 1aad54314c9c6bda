package com.quavovo.hsing.game;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cwj.hsing.R;
import com.google.gson.JsonObject;
import com.quavovo.hsing.AppHost;
import com.quavovo.hsing.views.GameSeat;

import org.robolectric.shadows.ShadowDialog;

import JNI.pack.GameServer;
import java.util.function.BooleanSupplier;

/** What the game-room tests read: texts and seats of the room, and what each player's library received. */
final class SpySteps {
	private SpySteps() {}

	/** The view of an id name in the newest showing dialog that has one, else in the room (null when none). */
	static View view(AppHost host, String idName) {
		int id = host.top().getResources().getIdentifier(idName, "id", host.top().getPackageName());
		View v = host.top().findViewById(id);
		for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing() && d.findViewById(id) != null) v = d.findViewById(id);
		return v;
	}

	/** The text of that view ("" when none). */
	static String text(AppHost host, String idName) {
		View v = view(host, idName);
		return v == null ? "" : ((TextView) v).getText().toString();
	}

	/** The seat of a player in the room. */
	static GameSeat seatOf(AppHost host, int uid) {
		ViewGroup seats = host.top().findViewById(R.id.spy_game_seat_layout);
		for (int i = 0; i < seats.getChildCount(); i++) {
			GameSeat s = (GameSeat) seats.getChildAt(i);
			if (s.getUid() == uid) return s;
		}
		throw new IllegalStateException("no seat of " + uid);
	}

	/** The user taps Vote on the target's seat once it offers it. */
	static void tapVote(AppHost host, int target) {
		assertTrue(host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return seatOf(host, target).findViewById(R.id.game_seat_vote_tv).isShown(); } }, 5000));
		seatOf(host, target).findViewById(R.id.game_seat_vote_tv).performClick();
		host.idle(0);
	}

	/** In the exchange dialog: taps the first of its three ingots. */
	static void tapIngot(AppHost host) {
		assertTrue(host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return view(host, "recycler_view") != null && ((ViewGroup) view(host, "recycler_view")).getChildCount() == 3; } }, 5000));
		((ViewGroup) view(host, "recycler_view")).getChildAt(0).findViewById(R.id.ingot_rl).performClick();
	}

	static JsonObject last(int uid, int method) {
		JsonObject found = null;
		for (JsonObject o : GameServer.received(uid)) if (o.get("method").getAsInt() == method) found = o;
		return found;
	}
}
