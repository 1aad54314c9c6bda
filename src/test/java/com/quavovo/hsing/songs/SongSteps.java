package com.quavovo.hsing.songs;

import static org.junit.Assert.assertTrue;

import com.quavovo.hsing.AppHost;
import com.quavovo.hsing.activity.HotMusicActivity;

import standin.Backend;
import standin.SongStore;
import java.util.function.Function;
import standin.State;

/** The user's part in the song tests: log in, open the song library. */
final class SongSteps {
	private SongSteps() {}

	/** From a fresh start: log in as Alice and tap the main screen's Sing button. */
	static void openLibrary(AppHost host) {
		host.logIn("912345678", "alice123");
		host.tap("main_sing_btn");
		assertTrue(host.top() instanceof HotMusicActivity);
		assertTrue(host.waitText("Moonlight Serenade", 10000));
	}

	static String texts(AppHost host) {
		return AppHost.texts(host.screen());
	}

	static SongStore store() {
		return Backend.state().part(SongStore.class, new Function<State, SongStore>() { @Override public SongStore apply(State arg0) { return new SongStore(arg0); } });
	}
}
