package com.quavovo.hsing.mv;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.quavovo.hsing.AppHost;
import com.quavovo.hsing.activity.MvRecordActivity;
import com.quavovo.hsing.ui.recorded.UploadMVFileActivity;

/** The user's steps to an MV and its publishing, shared by the MV tests. */
final class MvSteps {
	private MvSteps() {}

	/** Logs in as Alice and opens the MV camera for the n-th view of an id in the song list. */
	static void openMvCamera(AppHost host, String idName, int n) {
		host.logIn("912345678", "alice123");
		host.openLyricScreen(idName, n);
		host.tap("activity_lyric_mark_mv");
		host.tap("activity_lyric_mark_start_recording_btn");
		assertTrue(host.waitTop(MvRecordActivity.class, 5000));
	}

	/** The publish button of the review or edit screen, the text typed, Share. */
	static void publish(AppHost host, String button, String desc) {
		host.tap(button);
		assertTrue(host.waitTop(UploadMVFileActivity.class, 60000));
		host.type("share_song_edit", desc);
		shadowOf(host.top()).clickMenuItem(com.cwj.hsing.R.id.share_id);
	}
}
