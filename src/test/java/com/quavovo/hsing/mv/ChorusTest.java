package com.quavovo.hsing.mv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import com.quavovo.hsing.AppHost;
import com.quavovo.hsing.StandIns;
import com.quavovo.hsing.activity.HotMusicActivity;
import com.quavovo.hsing.activity.MainActivity;
import com.quavovo.hsing.activity.SongActivity;
import com.quavovo.hsing.ui.recorded.KMusicActivity;
import com.quavovo.hsing.ui.recorded.PlaybackActivity;
import com.quavovo.hsing.ui.recorded.UploadMVFileActivity;
import com.quavovo.hsing.utils.ApiConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.Account;
import standin.Backend;
import standin.State;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * J11: Alice launches an audio chorus of a song: she marks her line on the lyric-mark screen's
 * chorus page, sings her part and publishes it; the work is then among the song's public choruses
 * (what the song page's chorus tab asks for and lists), with her marked lyric; joining it from that
 * tab records the second part over her take and publishes the joined work, which names hers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class ChorusTest {
	private AppHost host;

	@Before
	public void setUp() {
		StandIns.start();
		host = new AppHost();
		host.micFrom(new File("stubs/test/standin/files/sing/voice.wav"));
	}

	@Test
	public void aLaunchedChorusIsListedAndJoined() throws Exception {
		host.logIn("912345678", "alice123");
		host.openLyricScreen("song_state_bt", 6); // Long Road, over a minute (shorter works are not published)
		host.tap("activity_lyric_mark_chrous");
		host.idle(500);
		// the pager holds the four pages side by side, a row each: the third is the chorus page's
		host.tap("item_lyric_mark_tv", 3);
		host.tap("activity_lyric_mark_mark_mine_btn");
		host.tap("activity_lyric_mark_start_recording_btn");
		assertTrue(host.waitFor(() -> host.top() instanceof KMusicActivity, 5000));
		assertTrue(host.waitFor(() -> host.top() instanceof PlaybackActivity, 120000));
		host.tap("kmusic_activity_publish_tv");
		assertTrue(host.waitFor(() -> host.top() instanceof UploadMVFileActivity, 60000));
		host.type("share_song_edit", "Sing with me");
		shadowOf(host.top()).clickMenuItem(com.cwj.hsing.R.id.share_id);
		// the upload goes on under the main screen's upload bar
		assertTrue(host.waitFor(() -> host.top() instanceof MainActivity, 5000));
		assertTrue(host.waitFor(() -> launched() != null, 30000));

		// Bob asks for the song's public choruses: Alice's is among them, a launched one (type 2)
		JsonObject work = launched();
		assertEquals(100001, work.get("uid").getAsInt());
		assertEquals(2, work.get("type").getAsInt());
		assertEquals(0, work.get("chorusCount").getAsInt());
		// her part: the marked lyric, served
		String lyric = new String(new URL(work.get("chorusLyric").getAsString()).openStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(lyric, lyric.contains("\"mark\""));

		// the song's page lists it under its choruses, with a button to join
		host.tap("main_sing_btn");
		assertTrue(host.waitFor(() -> host.top() instanceof HotMusicActivity, 5000));
		host.idle(3000);
		host.tap("item_song_adapter", 6);
		assertTrue(host.waitFor(() -> host.top() instanceof SongActivity, 5000));
		host.tapText("Chorus rank");
		assertTrue(host.waitFor(() -> host.top().findViewById(com.cwj.hsing.R.id.item_song_chorus_rank_btn) != null, 10000));
		assertEquals("I want chorus", text(com.cwj.hsing.R.id.item_song_chorus_rank_btn));
		assertEquals("0 joined", text(com.cwj.hsing.R.id.item_song_chorus_rank_count));

		// joining it: the second part is sung over her take (the song's 64 s) and published
		host.tap("item_song_chorus_rank_btn");
		assertTrue(host.waitFor(() -> host.top() instanceof PlaybackActivity, 120000));
		assertEquals("01:04", text(com.cwj.hsing.R.id.pl_recorded_alltime));
		host.tap("kmusic_activity_publish_tv");
		assertTrue(host.waitFor(() -> host.top() instanceof UploadMVFileActivity, 60000));
		host.type("share_song_edit", "Joined");
		shadowOf(host.top()).clickMenuItem(com.cwj.hsing.R.id.share_id);
		assertTrue(host.waitFor(() -> launched().get("chorusCount").getAsInt() == 1, 30000));
		JsonArray works = State.array(Backend.state().seed, "works");
		JsonObject joined = works.get(works.size() - 1).getAsJsonObject();
		assertEquals("Joined", joined.get("desc").getAsString());
		assertEquals(1, joined.get("type").getAsInt()); // a joined chorus
		assertEquals(work.get("id").getAsInt(), joined.get("chorus_id").getAsInt());
	}

	private String text(int id) {
		return ((TextView) host.top().findViewById(id)).getText().toString();
	}

	/** Alice's work among Long Road's public choruses, as Bob's app asks for them, or null. */
	private JsonObject launched() {
		Account bob = Backend.state().account(100002);
		String token = Backend.state().openSession(bob, "bobs-phone");
		try (InputStream in = new URL(ApiConfig.indexUrl + "?action=SearchChorus&uid=100002&token=" + token + "&musicId=5090").openStream()) {
			JsonObject data = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonObject("response_data");
			for (var e : data.getAsJsonArray("song")) if ("Sing with me".equals(e.getAsJsonObject().get("desc").getAsString())) return e.getAsJsonObject();
			return null;
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
	}
}
