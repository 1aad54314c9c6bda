package com.quavovo.hsing.songs;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;

import com.quavovo.hsing.AppHost;
import com.quavovo.hsing.activity.HotMusicActivity;

import org.robolectric.shadows.ShadowDialog;

import standin.Backend;
import standin.SongStore;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import standin.State;

/** The user's part in the song tests: log in, open the song library, read the screen. */
final class SongSteps {
	private SongSteps() {}

	/** From a fresh start: log in as Alice and tap the main screen's Sing button. */
	static void openLibrary(AppHost host) {
		host.logIn("912345678", "alice123");
		host.tap("main_sing_btn");
		assertTrue(host.top() instanceof HotMusicActivity);
		assertTrue(waitText(host, "Moonlight Serenade", 10000));
	}

	/**
	 * Every visible text on the screen the user sees: a dialog of the top screen, else the top
	 * screen (a dialog left showing by a screen below, such as the main screen's daily sign-in, is
	 * under it on a device).
	 */
	static String texts(AppHost host) {
		Dialog d = ShadowDialog.getLatestDialog();
		boolean ownDialog = d != null && d.isShowing() && activityOf(d.getContext()) == host.top();
		return AppHost.texts(ownDialog ? d.getWindow().getDecorView() : host.top().getWindow().getDecorView());
	}

	private static Activity activityOf(Context c) {
		while (c instanceof ContextWrapper && !(c instanceof Activity)) c = ((ContextWrapper) c).getBaseContext();
		return c instanceof Activity ? (Activity) c : null;
	}

	/** Waits until the screen the user sees (texts) shows the text. */
	static boolean waitText(AppHost host, String text, long millis) {
		return host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return texts(host).contains(text); } }, millis);
	}

	static SongStore store() {
		return Backend.state().part(SongStore.class, new Function<State, SongStore>() { @Override public SongStore apply(State state) { return new SongStore(state); } });
	}
}
