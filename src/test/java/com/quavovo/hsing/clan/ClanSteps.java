package com.quavovo.hsing.clan;

import com.quavovo.hsing.AppHost;
import com.quavovo.hsing.activity.AccountLoginActivity;
import com.quavovo.hsing.activity.AdsActivity;
import com.quavovo.hsing.activity.MainActivity;

import java.util.function.BooleanSupplier;

import standin.Backend;
import standin.ClanStore;

/** The users' part in the clan tests: log in and out, reach the clan tab, read the screen. */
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

	/** Me > Settings > log out, then logs the other account in from the login screen. */
	static void switchTo(AppHost host, String phone, String password) {
		while (!(host.top() instanceof MainActivity)) host.back();
		host.tapText("Me");
		host.tap("fragment_me_set_ll");
		host.tap("activity_setting_exit_tv");
		host.tap("confirm_dialog_positive");
		until(host, () -> host.top() instanceof AccountLoginActivity);
		host.signIn(phone, password);
		until(host, () -> host.top() instanceof MainActivity || host.top() instanceof AdsActivity);
		host.idle(1000);
		// The start ad saved at the first login shows now: skip it.
		if (host.top() instanceof AdsActivity) host.tap("jump_text");
		until(host, () -> host.top() instanceof MainActivity);
	}

	/** The Clan tab of the main screen, once the user's own clan has been asked for. */
	static void openClanTab(AppHost host) {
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

	static void dump(AppHost host, String what) {
		StringBuilder sb = new StringBuilder();
		AppHost.dump(host.screen(), 0, sb);
		System.out.println("SCREEN " + what + " " + host.top() + "\n" + sb);
	}

	/** The backend's clan of that name, null when none. */
	static ClanStore.Clan clan(String name) {
		synchronized (Backend.state()) {
			return ClanStore.of(Backend.state()).byName(name);
		}
	}
}
