package com.quavovo.hsing.sing;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.quavovo.hsing.AppHost;
import com.quavovo.hsing.activity.MainActivity;
import com.quavovo.hsing.ui.recorded.KMusicActivity;
import com.quavovo.hsing.ui.recorded.UploadMVFileActivity;

import standin.Backend;

/** The user's steps to a take and its publishing, shared by the sing tests. */
final class SingSteps {
	private SingSteps() {}

	/** Logs in as Alice and sings the song in the given row (from 1) of the hot list. */
	static void singSong(AppHost host, int row) {
		host.logIn("912345678", "alice123");
		host.openLyricScreen("song_state_bt", row);
		host.tap("activity_lyric_mark_start_recording_btn");
		host.waitTop(KMusicActivity.class, 5000);
	}

	/** The review screen's publish button, the text typed, Share: back on the main screen. */
	static void publish(AppHost host, String button, String desc) {
		host.tap(button);
		assertTrue(host.waitTop(UploadMVFileActivity.class, 60000));
		host.type("share_song_edit", desc);
		shadowOf(host.top()).clickMenuItem(com.cwj.hsing.R.id.share_id);
		assertTrue(host.waitTop(MainActivity.class, 5000));
	}

	/** The newest work the backend has, as the app sent it. */
	static JsonObject lastWork() {
		JsonArray works = Backend.state().seed.getAsJsonArray("works");
		return works.get(works.size() - 1).getAsJsonObject();
	}
}
