package com.quavovo.hsing.songs;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quavovo.hsing.AppHost;
import com.quavovo.hsing.activity.HotMusicActivity;

import standin.Backend;
import standin.SongStore;

/** The user's part in the song tests: log in, open the song library, read the screen. */
final class SongSteps {
	private SongSteps() {}

	/** From a fresh start: log in as Alice and tap the main screen's Sing button. */
	static void openLibrary(AppHost host) {
		host.logIn("912345678", "alice123");
		host.tap("main_sing_btn");
		assertTrue(host.top() instanceof HotMusicActivity);
		assertTrue(host.waitFor(() -> texts(host).contains("Moonlight Serenade"), 10000));
	}

	/** Every visible text on the screen the user sees. */
	static String texts(AppHost host) {
		StringBuilder sb = new StringBuilder();
		collect(host.screen(), sb);
		return sb.toString();
	}

	private static void collect(View v, StringBuilder sb) {
		if (v == null || v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
		}
	}

	static SongStore store() {
		return Backend.state().part(SongStore.class, SongStore::new);
	}
}
