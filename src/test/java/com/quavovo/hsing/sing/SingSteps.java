package com.quavovo.hsing.sing;

import android.view.View;
import android.widget.TextView;

import com.quavovo.hsing.AppHost;
import com.quavovo.hsing.ui.recorded.KMusicActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/** The user's steps to a take, shared by the sing tests. */
final class SingSteps {
	private SingSteps() {}

	/**
	 * Logged in as alice: the main screen's Sing button, the first song of the hot list, its download
	 * on the lyric-mark screen, then "start recording" (solo).
	 */
	static void singFirstSong(AppHost host) {
		singSong(host, 1);
	}

	/** Logs in as Alice and sings the song in the given row (from 1) of the hot list. */
	static void singSong(AppHost host, int row) {
		host.logIn("912345678", "alice123");
		host.openLyricScreen("song_state_bt", row);
		host.tap("activity_lyric_mark_start_recording_btn");
		host.waitTop(KMusicActivity.class, 5000);
	}

	/** The visible texts under root, each whole. */
	static List<String> texts(View root) {
		List<String> out = new ArrayList<>();
		for (View v : AppHost.views(root, new Predicate<View>() { @Override public boolean test(View v) { return v instanceof TextView; } })) out.add(((TextView) v).getText().toString());
		return out;
	}
}
