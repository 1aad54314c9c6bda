/*
 * Drives Alice through marking one line on the MV chorus page, recording a take past 12 s and
 * publishing it. It then checks, through the backend's chorus search, that the work is listed as
 * type 5 with an .mp4 path. The same account then joins that chorus from the song's chorus rank;
 * the test reaches the partner video's player by reflection to see it play, then publishes the
 * joined MV. The join is confirmed once the launched chorus's chorusCount reaches 1. After that,
 * the seed's last work is taken as the joined one, and its stored MP4 is demuxed with JCodec to
 * check its frame count and audio length.
 */
package com.quavovo.hsing.mv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaPlayer;
import android.view.View;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import com.quavovo.hsing.AppHost;
import com.quavovo.hsing.StandIns;
import com.quavovo.hsing.activity.HotMusicActivity;
import com.quavovo.hsing.activity.MainActivity;
import com.quavovo.hsing.activity.MvEditActivity;
import com.quavovo.hsing.activity.MvRecordActivity;
import com.quavovo.hsing.activity.SongActivity;
import com.quavovo.hsing.utils.ApiConfig;

import org.jcodec.common.DemuxerTrack;
import org.jcodec.common.io.FileChannelWrapper;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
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
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/**
 * J10/J11: an MV chorus launched and published, then joined from the song's chorus rank with the
 * first part's video playing; the joined MV is published.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class MvChorusTest {
	private AppHost host;

	@Before
	public void setUp() {
		StandIns.start();
		host = new AppHost();
		host.micFrom(new File("stubs/test/standin/files/sing/voice.wav"));
	}

	@Test
	public void anMvChorusIsLaunchedAndJoined() throws Exception {
		host.logIn("912345678", "alice123");
		host.openLyricScreen("song_state_bt", 6); // Long Road
		host.tap("activity_lyric_mark_mv_chrous");
		host.idle(500);
		host.tap("item_lyric_mark_tv", 4); // the MV chorus page's first line
		host.tap("activity_lyric_mark_mark_mine_btn");
		host.tap("activity_lyric_mark_start_recording_btn");
		assertTrue(host.waitTop(MvRecordActivity.class, 5000));
		host.tap("start_chorus_tv");
		// a take of over 10 s (shorter MVs are not published), ended early
		assertTrue(host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return host.text("kmusic_activity_play_time_tv").compareTo("00:12") >= 0; } }, 40000));
		// Ending the take early brings up a dialog, which the positive button confirms.
		host.tap("kmusic_activity_record_done_iv");
		host.tap("confirm_dialog_positive");
		assertTrue(host.waitTop(MvEditActivity.class, 30000));
		MvSteps.publish(host, "edit_mv_publish_tv", "MV duet");
		assertTrue(host.waitTop(MainActivity.class, 5000));
		// Polls the chorus search, which opens a new session on each call, until the published
		// work is listed.
		assertTrue(host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return chorus("MV duet") != null; } }, 30000));
		JsonObject launched = chorus("MV duet");
		assertEquals(5, launched.get("type").getAsInt()); // a launched MV chorus
		assertTrue(launched.get("path").getAsString().endsWith(".mp4"));

		// the song page's chorus rank lists it; joining it plays her video while the second part is recorded
		host.tap("main_sing_btn");
		assertTrue(host.waitTop(HotMusicActivity.class, 5000) && host.waitText("Long Road", 10000));
		host.tap("item_song_adapter", 6);
		assertTrue(host.waitTop(SongActivity.class, 5000));
		host.tapText("Chorus rank");
		assertTrue(host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return host.top().findViewById(com.cwj.hsing.R.id.item_song_chorus_rank_btn) != null; } }, 10000));
		host.tap("item_song_chorus_rank_btn");
		assertTrue(host.waitTop(MvRecordActivity.class, 30000));
		host.tap("start_chorus_tv");
		// Each partnerVideo call reads the field again; the player must exist and be playing.
		assertTrue(host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return partnerVideo() != null && partnerVideo().isPlaying(); } }, 10000));
		// The long timeout covers the recording, which runs on until the edit screen opens.
		assertTrue(host.waitTop(MvEditActivity.class, 60000));
		MvSteps.publish(host, "edit_mv_publish_tv", "Joined MV");
		// The count is read from the search response, so the join must be visible to another
		// user's query.
		assertTrue(host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return chorus("MV duet").get("chorusCount").getAsInt() == 1; } }, 30000));
		JsonArray works = State.array(Backend.state().seed, "works");
		// Takes the last entry in the seed's works array; the next three checks confirm it is the
		// joined MV.
		JsonObject joined = works.get(works.size() - 1).getAsJsonObject();
		assertEquals("Joined MV", joined.get("desc").getAsString());
		assertEquals(4, joined.get("type").getAsInt()); // a joined MV chorus
		assertEquals(launched.get("id").getAsInt(), joined.get("chorus_id").getAsInt());
		// its MP4: a picture per recorded frame, and sound
		File mp4 = File.createTempFile("joined", ".mp4");
		// The stored bytes are copied to a temp file because the demuxer reads from a file
		// channel.
		Files.write(mp4.toPath(), Backend.state().file("/files/works/" + joined.get("id").getAsInt() + ".mp4").bytes);
		try (FileChannelWrapper ch = NIOUtils.readableChannel(mp4)) {
			MP4Demuxer demuxer = MP4Demuxer.createMP4Demuxer(ch);
			// The frame count comes from the first video track's metadata.
			int frames = demuxer.getVideoTracks().get(0).getMeta().getTotalFrames();
			// Holds only if the timestamp file grows by 12 bytes for each frame the MP4 holds; for
			// example, 300 frames need a file of 3600 bytes.
			assertEquals(new File(ApiConfig.timePtsPath).length() / 12, frames);
			assertTrue("frames " + frames, frames > 0);
			DemuxerTrack audio = demuxer.getAudioTracks().get(0);
			// The audio must be longer than 10, the same bound as the take's minimum length above.
			assertTrue(audio.getMeta().getTotalDuration() > 10);
		}
	}


	/** The player of the chorus window (the first part's video) on the recording screen, or null. */
	private MediaPlayer partnerVideo() {
		// Returns null while the top activity has no chorus video layout, which lets the poll keep
		// waiting.
		View v = host.top().findViewById(com.cwj.hsing.R.id.mv_chorus_video_layout);
		if (v == null) return null;
		try {
			// getDeclaredField looks only at the view's runtime class, not its superclasses, so a
			// field declared higher up would throw and fail the test.
			java.lang.reflect.Field f = v.getClass().getDeclaredField("mediaPlayer");
			f.setAccessible(true);
			return (MediaPlayer) f.get(v);
		} catch (ReflectiveOperationException e) {
			// Any reflection failure becomes an assertion failure rather than a null.
			throw new AssertionError(e);
		}
	}

	/** The chorus work of a description among Long Road's, as another user's app asks for them, or null. */
	private JsonObject chorus(String desc) {
		Account bob = Backend.state().account(100002);
		// Opens a new session for account 100002 on each call, so every poll asks with a new
		// token.
		String token = Backend.state().openSession(bob, "bobs-phone");
		try (InputStream in = new URL(ApiConfig.indexUrl + "?action=SearchChorus&uid=100002&token=" + token + "&musicId=5090").openStream()) {
			// The matching entries are read from the "song" array inside "response_data".
			JsonObject data = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonObject("response_data");
			// The first entry whose desc matches is returned.
			for (var e : data.getAsJsonArray("song")) if (desc.equals(e.getAsJsonObject().get("desc").getAsString())) return e.getAsJsonObject();
			return null;
		} catch (java.io.IOException e) {
			// A network error fails the test straight away instead of returning null, so a poll
			// does not go on waiting.
			throw new AssertionError(e);
		}
	}
}
