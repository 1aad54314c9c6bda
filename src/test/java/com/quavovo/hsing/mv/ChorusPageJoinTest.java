/*
 * Logs Alice in and walks from her Me tab, through the list behind fragment_me_focus_ll, to Bob's
 * user space and his launched-chorus list, then taps join. The test then reads back the intent
 * that opened the sing screen: its mode extra and the Song it carries, whose lyric and song URLs
 * must point at work 300101 and song 5003. It also reads the mark file that was written under
 * ApiConfig.rootPath, which is named by the work id.
 */
package com.quavovo.hsing.mv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quavovo.hsing.AppHost;
import com.quavovo.hsing.StandIns;
import com.quavovo.hsing.activity.LaunchChorusActivity;
import com.quavovo.hsing.activity.UserSpaceActivity;
import com.quavovo.hsing.fragment.MeFragment;
import com.quavovo.hsing.model.Song;
import com.quavovo.hsing.ui.recorded.KMusicActivity;
import com.quavovo.hsing.utils.ApiConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/**
 * J11: joining from Bob's launched choruses opens the sing screen in chorus mode over his take, with
 * his marked part downloaded.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class ChorusPageJoinTest {
	@Test
	public void joinFromAnotherUsersChorusList() throws Exception {
		StandIns.start();
		AppHost host = new AppHost();
		host.logIn("912345678", "alice123");
		host.tapTab(MeFragment.class);
		host.tap("fragment_me_focus_ll");
		assertTrue(host.waitText("Bob", 5000));
		host.tapText("Bob");
		assertTrue(host.waitTop(UserSpaceActivity.class, 5000));
		host.tap("launch_chorus_layout");
		// "1 joined" confirms the list item has loaded before its join button is tapped.
		assertTrue(host.waitTop(LaunchChorusActivity.class, 8000) && host.waitText("1 joined", 8000));

		host.tap("song_friends_item_join_chorus");
		// Checking for the lyric view as well as the activity class makes sure the screen's layout
		// is in place, not just the activity.
		assertTrue(host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return host.top() instanceof KMusicActivity && host.top().findViewById(com.cwj.hsing.R.id.lyric_view) != null; } }, 15000));
		// The default of 0 makes a missing extra fail this check.
		assertEquals(1, host.top().getIntent().getIntExtra("extra_mode", 0));
		Song song = (Song) host.top().getIntent().getSerializableExtra("song");
		assertTrue(song.lyricUrl, song.lyricUrl.endsWith("/files/works/300101.lrc"));
		assertTrue(song.getSongUrl(), song.getSongUrl().endsWith("/files/songs/5003.mp3"));
		// Bob's marks, as the chorus screen downloaded them for the work
		String marks = new String(Files.readAllBytes(new File(ApiConfig.rootPath, "300101").toPath()));
		assertTrue(marks, marks.contains("\"mark\":[\"0,2\""));
	}
}
