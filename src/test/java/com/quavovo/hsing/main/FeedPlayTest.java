package com.quavovo.hsing.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.google.gson.JsonElement;
import com.quavovo.hsing.AppHost;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.service.MediaService;
import com.quavovo.hsing.ui.songfriends.FriendsSongActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.Backend;
import standin.Reply;
import standin.Req;
import standin.State;
import java.util.function.BooleanSupplier;

/** A work in the feed plays through MediaService; the listen is reported; the player obeys its broadcasts. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class FeedPlayTest {
	private final AppHost host = AppHost.withStandIns();

	@Test
	public void aFeedItemPlaysAndObeysPauseAndClose() {
		State.array(Backend.state().seed, "works").get(1).getAsJsonObject().addProperty("seconds", 30);
		MediaService player = openBlueSky();
		assertEquals(300002, player.getCurrentItem().mSong.getSongId());
		assertTrue(player.isPlaying());
		assertTrue(host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return listensOf(300002) == 1; } }, 5000));

		// The list ends; a touch in the middle of the bar plays the last work again from there.
		assertTrue(host.waitToast("No next song", 30000));
		host.touch("frd_progtessBar");
		assertTrue(host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return player.isPlaying(); } }, 10000));
		assertTrue("played from " + player.getCurrentPosition(), player.getCurrentPosition() >= 1000);

		// The player's broadcasts: pause stops the sound, close drops the work.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(MediaService.MusicReceiver.ACTION_PAUSE_MUSIC));
		assertTrue(host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return !player.isPlaying(); } }, 5000));
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(MediaService.MusicReceiver.ACTION_CLOSE_MUSIC));
		assertTrue(host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return player.getCurrentItem() == null; } }, 5000));

		// Opened again over a slow stream, paused while it prepares, then resumed: it plays as a
		// start does, the bar following it.
		host.back();
		AppHost.playsAudioFiles(2000);
		host.tap("song_friends_layout");
		assertTrue(host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return player.getCurrentItem() != null; } }, 10000));
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(MediaService.MusicReceiver.ACTION_PAUSE_MUSIC));
		host.idle(3000);
		host.tap("frd_img_pause");
		assertTrue(host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return player.getCurrentItem().mSong.getSongId() == 300002 && !"00:00".equals(host.text("frd_recorded_intime")); } }, 10000));

		// Closed, then opened again: it plays anew.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(MediaService.MusicReceiver.ACTION_CLOSE_MUSIC));
		host.back();
		host.tap("song_friends_layout");
		assertTrue(host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return player.isPlaying() && player.getCurrentItem().mSong.getSongId() == 300002; } }, 10000));

		// Closed, then the other work, played before, opened while the backend is slow to send its
		// info: the cached work plays without waiting for it.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(MediaService.MusicReceiver.ACTION_CLOSE_MUSIC));
		host.back();
		Backend.action("GetSongInfo", new Backend.Route() { @Override public Reply handle(Req r) throws Exception { Thread.sleep(AppHost.LEAST_WAIT); return Reply.fail(500, "slow"); } });
		host.tap("song_friends_layout", 2);
		assertTrue(host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return player.isPlaying() && player.getCurrentItem().mSong.getSongId() == 300101; } }, 10000));
	}

	/** From the feed: tap the work, wait until the player plays it. */
	private MediaService openBlueSky() {
		host.logIn("912345678", "alice123");
		host.waitText("Blue Sky", 5000);
		host.tap("song_friends_layout");
		assertEquals(FriendsSongActivity.class, host.top().getClass());
		MediaService player = HSingApplication.getInstance().getMediaService();
		assertTrue(host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return player.isPlaying(); } }, 10000));
		return player;
	}

	private static int listensOf(int songId) {
		int n = 0;
		for (JsonElement e : State.array(Backend.state().seed, "listens")) {
			if (e.getAsJsonObject().get("songId").getAsInt() == songId) n++;
		}
		return n;
	}
}
