package com.quavovo.hsing.clan;

import com.quavovo.hsing.AppHost;

import standin.Backend;
import standin.ClanStore;

/** The users' part in the clan tests: reach the clan tab. */
final class ClanSteps {
	private ClanSteps() {}

	/** The Live tab's Clan segment of the main screen, once the user's own clan has been asked for. */
	static void openClanTab(AppHost host) {
		host.tapText("Live");
		host.tapText("Clan");
		host.idle(2000);
	}

	/** The backend's clan of that name, null when none. */
	static ClanStore.Clan clan(String name) {
		synchronized (Backend.state()) {
			return ClanStore.of(Backend.state()).byName(name);
		}
	}
}
