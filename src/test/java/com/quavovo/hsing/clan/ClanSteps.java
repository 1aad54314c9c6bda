package com.quavovo.hsing.clan;

import com.quavovo.hsing.AppHost;

import java.util.function.BooleanSupplier;

import standin.Backend;
import standin.ClanStore;

/** The users' part in the clan tests: reach the clan tab, read the screen. */
final class ClanSteps {
	private ClanSteps() {}

	/** Runs the main looper until done holds (the app's answers come from other threads in real time). */
	static void until(AppHost host, BooleanSupplier done) {
		if (!host.waitFor(done, 15000)) {
			StringBuilder sb = new StringBuilder();
			if (host.screen() != null) AppHost.dump(host.screen(), 0, sb);
			throw new AssertionError("timed out on " + host.top() + "\n" + sb);
		}
	}

	/** The Live tab's Clan segment of the main screen, once the user's own clan has been asked for. */
	static void openClanTab(AppHost host) {
		host.tapText("Live");
		host.tapText("Clan");
		host.idle(2000);
	}

	static boolean shows(AppHost host, String idName) {
		try {
			return host.find(idName).isShown();
		} catch (RuntimeException e) {
			return false;
		}
	}

	/** Every text shown on the screen, one a line. */
	static String texts(AppHost host) {
		return AppHost.texts(host.screen());
	}

	/** Texts under the view of an id. */
	static String textsOf(AppHost host, String idName) {
		return AppHost.texts(host.find(idName));
	}

	/** The backend's clan of that name, null when none. */
	static ClanStore.Clan clan(String name) {
		synchronized (Backend.state()) {
			return ClanStore.of(Backend.state()).byName(name);
		}
	}
}
