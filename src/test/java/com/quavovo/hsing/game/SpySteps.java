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

import java.util.List;

import JNI.pack.GameServer;
import java.util.function.BooleanSupplier;

/** What the game-room tests read: views of the room and its dialogs, and what each player's library received. */
final class SpySteps {
	private SpySteps() {}

	/** The view of an id in the showing dialog on top, else in the top screen. */
	static View view(AppHost host, int id) {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			View v = shown.get(i).isShowing() ? shown.get(i).findViewById(id) : null;
			if (v != null) return v;
		}
		return host.top().findViewById(id);
	}

	/** The text of that view. */
	static String text(AppHost host, int id) {
		return ((TextView) view(host, id)).getText().toString();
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
		assertTrue(host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return seatOf(host, target).findViewById(R.id.game_seat_vote_tv).getVisibility() == View.VISIBLE; } }, 5000));
		seatOf(host, target).findViewById(R.id.game_seat_vote_tv).performClick();
		host.idle(0);
	}

	static int countOf(int uid, int method) {
		int n = 0;
		for (JsonObject o : GameServer.received(uid)) if (o.get("method").getAsInt() == method) n++;
		return n;
	}

	static JsonObject last(int uid, int method) {
		JsonObject found = null;
		for (JsonObject o : GameServer.received(uid)) if (o.get("method").getAsInt() == method) found = o;
		return found;
	}
}
