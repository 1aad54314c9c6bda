package com.quavovo.hsing.people;

import android.view.View;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.quavovo.hsing.AppHost;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import standin.Backend;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * The user's part in the people tests: what the screen and its popup windows (the gift panel, the
 * share sheet) show, taps inside them as a user does, and the backend's record to compare with.
 */
final class People {
	private People() {}

	/** What the user sees: the top window and the popups over it. */
	static String seen(AppHost host) {
		StringBuilder sb = new StringBuilder(AppHost.texts(host.screen()));
		for (View p : popups()) sb.append(AppHost.texts(p));
		return sb.toString();
	}

	/** From the feed of a fresh login as Alice: opens Blue Sky, Bob's work, and waits until it plays. */
	static void openBlueSky(AppHost host) {
		host.logIn("912345678", "alice123");
		host.waitText("Blue Sky", 5000);
		host.tap("song_friends_layout");
		host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return com.quavovo.hsing.HSingApplication.getInstance().getMediaService().isPlaying(); } }, 10000);
	}

	/** Taps the view of an id in the list row (of a RecyclerView) that shows a text. */
	static void tapInRow(AppHost host, String text, String idName) {
		View row = AppHost.findText(host.screen(), text);
		if (row == null) throw new IllegalStateException("no \"" + text + "\" on screen");
		while (!(row.getParent() instanceof androidx.recyclerview.widget.RecyclerView)) row = (View) row.getParent();
		row.findViewById(id(idName)).performClick();
		host.idle(0);
	}

	/** The view of the main screen's page of that class. */
	static View page(AppHost host, Class<?> page) {
		androidx.viewpager.widget.ViewPager pager = (androidx.viewpager.widget.ViewPager) host.top().findViewById(id("main_view_pager"));
		androidx.fragment.app.FragmentStatePagerAdapter a = (androidx.fragment.app.FragmentStatePagerAdapter) pager.getAdapter();
		for (int i = 0; i < a.getCount(); i++) {
			if (page.isInstance(a.getItem(i))) return a.getItem(i).getView();
		}
		throw new IllegalStateException("no page " + page.getSimpleName());
	}

	/** Taps the bottom tab of the main screen whose page is of that class. */
	static void tapTab(AppHost host, Class<?> page) {
		host.tapTab(page);
		host.idle(1500);
	}

	/** The text of the last toast the app showed (its own toast view or a plain one). */
	static String lastToast() {
		List<android.widget.Toast> shown = org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
		if (shown.isEmpty()) return "";
		android.widget.Toast t = shown.get(shown.size() - 1);
		return t.getView() != null ? AppHost.texts(t.getView()) : String.valueOf(org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
	}

	/** Root views of the popup windows showing now, newest last. */
	static List<View> popups() {
		List<View> out = new ArrayList<>(AppHost.popups());
		java.util.Collections.reverse(out);
		return out;
	}

	/**
	 * Taps the view showing a text in the newest popup window (the nearest clickable view that
	 * holds it), without running the app on: what the tap started can be read before the host
	 * follows it.
	 */
	static void tapTextInPopup(String text) {
		View v = AppHost.findText(AppHost.popups().get(0), text);
		if (v == null) throw new IllegalStateException("no \"" + text + "\" in the popup");
		while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
		v.performClick();
	}

	static int id(String idName) {
		int id = RuntimeEnvironment.getApplication().getResources().getIdentifier(idName, "id", RuntimeEnvironment.getApplication().getPackageName());
		if (id == 0) throw new IllegalArgumentException("no id " + idName);
		return id;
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
