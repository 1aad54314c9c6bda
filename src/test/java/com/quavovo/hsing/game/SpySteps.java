package com.quavovo.hsing.game;

import android.app.Dialog;
import android.view.View;

import com.google.gson.JsonObject;
import com.quavovo.hsing.AppHost;

import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import JNI.pack.GameServer;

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
