package com.quavovo.hsing.mv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import com.quavovo.hsing.AppHost;
import com.quavovo.hsing.StandIns;
import com.quavovo.hsing.activity.HotMusicActivity;
import com.quavovo.hsing.activity.InviteFriendChorusActivity;
import com.quavovo.hsing.activity.MainActivity;
import com.quavovo.hsing.activity.SongActivity;
import com.quavovo.hsing.ui.recorded.KMusicActivity;
import com.quavovo.hsing.ui.recorded.PlaybackActivity;
import com.quavovo.hsing.ui.recorded.UploadMVFileActivity;
import com.quavovo.hsing.ui.session.SessionNoticeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.Backend;
import standin.State;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

/**
 * J11: Alice launches an audio chorus with her marked line and invites Bob; Bob joins it from the
 * song's chorus tab, the second part is published as a work naming hers, and Alice finds his line
 * under Praise.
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
		// the pager holds the four pages side by side, a row each: the third is the chorus page's;
		// a line marked twice and then cancelled leaves none marked, and the app asks for one
		for (String button : new String[] {"activity_lyric_mark_mark_mine_btn", "activity_lyric_mark_mark_mine_btn", "activity_lyric_mark_cancel_mark_btn"}) {
			host.tap("item_lyric_mark_tv", 3);
			host.tap(button);
		}
		host.tap("activity_lyric_mark_start_recording_btn");
		assertTrue(host.waitText("Confirm finish lyric mark tip", 5000));
		host.tapText("I know");
		host.tap("item_lyric_mark_tv", 3);
		host.tap("activity_lyric_mark_mark_mine_btn");
		host.tap("activity_lyric_mark_start_recording_btn");
		assertTrue(host.waitTop(KMusicActivity.class, 5000));
		assertTrue(host.waitTop(PlaybackActivity.class, 120000));
		host.tap("kmusic_activity_publish_tv");
		assertTrue(host.waitTop(UploadMVFileActivity.class, 60000));
		// the friends to invite: those she follows who follow her
		host.tap("public_chorus_next_layout");
		assertTrue(host.waitTop(InviteFriendChorusActivity.class, 5000) && host.waitText("Bob", 5000));
		host.tapText("Bob");
		host.tap("invite_chorus_sure_btn");
		assertTrue(host.waitTop(UploadMVFileActivity.class, 5000));
		host.type("share_song_edit", "Sing with me");
		shadowOf(host.top()).clickMenuItem(com.cwj.hsing.R.id.share_id);
		// the upload goes on under the main screen's upload bar
		assertTrue(host.waitTop(MainActivity.class, 5000));
		assertTrue(host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return sent("Sing with me") != null; } }, 30000));

		// what the app sent: a launched chorus (type 2) with her marked lyric, and the invite to Bob
		JsonObject work = sent("Sing with me");
		assertEquals(100001, work.get("uid").getAsInt());
		assertEquals(2, work.get("type").getAsInt());
		String lyric = new String(new URL(work.get("chorusLyric").getAsString()).openStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(lyric, lyric.contains("\"mark\""));
		assertTrue(host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return message(100002, 50) != null; } }, 60000));
		assertEquals(100001, message(100002, 50).get("from").getAsInt());
		assertTrue(message(100002, 50).toString(), message(100002, 50).get("body").getAsString().endsWith("Long Road"));

		// Bob: the song's page lists it under its choruses, with a button to join
		host.switchTo("987654321", "bob12345");
		host.tap("main_sing_btn");
		assertTrue(host.waitTop(HotMusicActivity.class, 10000) && host.waitText("Long Road", 10000));
		host.tap("item_song_adapter", 6);
		assertTrue(host.waitTop(SongActivity.class, 5000));
		host.tapText("Chorus rank");
		assertTrue(host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return host.top().findViewById(com.cwj.hsing.R.id.item_song_chorus_rank_btn) != null; } }, 10000));
		assertEquals("I want chorus", text(com.cwj.hsing.R.id.item_song_chorus_rank_btn));
		assertEquals("0 joined", text(com.cwj.hsing.R.id.item_song_chorus_rank_count));

		// joining it: the second part is sung over her take (the song's 64 s) and published
		host.tap("item_song_chorus_rank_btn");
		assertTrue(host.waitTop(PlaybackActivity.class, 120000));
		assertEquals("01:04", text(com.cwj.hsing.R.id.pl_recorded_alltime));
		MvSteps.publish(host, "kmusic_activity_publish_tv", "Joined");
		assertTrue(host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return sent("Joined") != null; } }, 30000));
		JsonObject joined = sent("Joined");
		assertEquals(1, joined.get("type").getAsInt()); // a joined chorus
		assertEquals(work.get("id").getAsInt(), joined.get("chorus_id").getAsInt());

		// Alice, the chorus's singer, finds Bob's line under Praise (the header opens once the line is in)
		assertTrue(host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return message(100001, 103) != null; } }, 30000));
		host.switchTo("912345678", "alice123");
		host.tapText("Messages");
		assertTrue(host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { host.tap("tv_msg_praise"); return host.top() instanceof SessionNoticeActivity; } }, 15000));
		assertTrue(host.waitText("《Long Road》", 15000));
		assertTrue(AppHost.texts(host.screen()).contains("Bob"));
	}

	private String text(int id) {
		return ((TextView) host.top().findViewById(id)).getText().toString();
	}

	/** The work the app published with that text, as the backend keeps it, or null. */
	private static JsonObject sent(String desc) {
		synchronized (Backend.state()) {
			for (JsonElement e : State.array(Backend.state().seed, "works")) {
				JsonObject w = e.getAsJsonObject();
				if (w.has("desc") && desc.equals(w.get("desc").getAsString())) return w;
			}
		}
		return null;
	}

	/** A line the app sent to that account, of that type (50 a chorus invite, 103 a chorus joined), or null. */
	private static JsonObject message(int to, int type) {
		for (JsonObject m : Backend.state().messages()) {
			if (m.has("to") && m.get("to").getAsInt() == to && m.get("type").getAsInt() == type) return m;
		}
		return null;
	}
}
