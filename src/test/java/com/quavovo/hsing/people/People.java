package com.quavovo.hsing.people;

import static org.junit.Assert.assertTrue;

import android.view.View;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.quavovo.hsing.AppHost;
import com.quavovo.hsing.HSingApplication;

import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import standin.Backend;

/** The user's part in the people tests: open a work, tap in a list row or a popup, and the backend's record to compare with. */
final class People {
	private People() {}

	/** From the feed of a fresh login as Alice: opens Blue Sky, Bob's work, and waits until it plays. */
	static void openBlueSky(AppHost host) {
		host.logIn("912345678", "alice123");
		host.waitText("Blue Sky", 5000);
		host.tap("song_friends_layout");
		assertTrue(host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return HSingApplication.getInstance().getMediaService().isPlaying(); } }, 10000));
	}

	/** The Messages tab's friends to find. */
	static void openFriends(AppHost host) {
		host.tapText("Messages");
		host.idle(1000);
		host.tap("menu_friends");
	}

	/** Taps the view of an id in the list row (of a RecyclerView) that shows a text. */
	static void tapInRow(AppHost host, String text, int id) {
		row(host, text).findViewById(id).performClick();
		host.idle(0);
	}

	/** The list row (of a RecyclerView) that shows a text. */
	static View row(AppHost host, String text) {
		View row = AppHost.findText(host.screen(), text);
		while (!(row.getParent() instanceof androidx.recyclerview.widget.RecyclerView)) row = (View) row.getParent();
		return row;
	}

	/** Taps the bottom tab of the main screen whose page is of that class. */
	static void tapTab(AppHost host, Class<?> page) {
		host.tapTab(page);
		host.idle(1500);
	}

	/**
	 * Taps the view showing a text in the newest popup window (the nearest clickable view that
	 * holds it), without running the app on: what the tap started can be read before the host
	 * follows it.
	 */
	static void tapTextInPopup(String text) {
		View v = AppHost.findText(AppHost.popups().get(0), text);
		while (!v.isClickable()) v = (View) v.getParent();
		v.performClick();
	}

	/** A work of the backend's seed by id. */
	static JsonObject work(int id) {
		for (JsonElement e : Backend.state().seed.getAsJsonArray("works")) {
			if (e.getAsJsonObject().get("id").getAsInt() == id) return e.getAsJsonObject();
		}
		return null;
	}

	/** How many requests of an index.php action the app has sent so far. */
	static long sent(String action) {
		return Backend.requests().stream().filter(new Predicate<String>() { @Override public boolean test(String r) { return r.contains("action=" + action + ",") || r.contains("action=" + action + "}"); } }).count();
	}
}
