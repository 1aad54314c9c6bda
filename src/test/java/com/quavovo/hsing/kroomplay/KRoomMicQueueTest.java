package com.quavovo.hsing.kroomplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quavovo.hsing.AppHost;
import com.quavovo.hsing.views.LyricViewLive;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioTrack;

import JNI.pack.MicServer;
import JNI.pack.ProtoServer;
import JNI.pack.RoomServer;
import java.io.File;
import java.util.function.BooleanSupplier;

/**
 * A K room's song queue: Alice orders "Blue Sky" after Bob's song (Bob through the protocol stand-in);
 * her turn comes when his ends: her clock counts down the song's time left and her lyric moves on
 * past its first line as the song plays, and her sound panel's music slider, not its voice slider,
 * quiets the accompaniment; "end song" takes her off the mic.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class KRoomMicQueueTest {
	private static final int ALICE = 100001;
	private static final int BOB = 100002;
	private static final int DANGDUT = 400004;
	private final AppHost host = AppHost.withStandIns();
	private final long[] heard = {0, 0}; // the speaker's writes, and those with sound

	@Test
	public void orderSingAndEnd() {
		// Alice's microphone hears a voice; the host's speaker then plays in real time
		host.micFrom(new File("stubs/test/standin/files/sing/voice.wav"));
		ShadowAudioTrack.addAudioDataListener(new ShadowAudioTrack.OnAudioDataWrittenListener() {
			@Override
			public void onAudioDataWritten(AudioTrack track, byte[] data, AudioFormat format) {
				boolean sound = false;
				for (int i = 0; i + 1 < data.length && !sound; i += 2) sound = (data[i] | data[i + 1]) != 0;
				synchronized (heard) { heard[0]++; if (sound) heard[1]++; }
			}
		});
		View room = KRoomPlaySteps.enterRoom(host, "Dangdut Corner");
		assertTrue(host.waitShown("kroom_no_sing", 10000));
		// a queue line of a method this app does not know is passed over: the queue's lines go on
		ProtoServer.push(JsonParser.parseString("{\"callback_type\":18,\"method\":702}").getAsJsonObject());
		RoomServer.joinAs(BOB, DANGDUT, "");
		assertTrue(MicServer.joinQueueAs(BOB, DANGDUT, 5001, "Moonlight Serenade", 0));
		assertTrue(host.waitTextIn("kroom_singer_nick_tv", "Bob", 8000));

		// Alice orders Blue Sky: the queue shows it after Bob's
		host.tap("kroom_order_song");
		assertTrue(host.waitText("Hot recommand", 8000));
		host.tapText("Hot recommand");
		assertTrue(host.waitText("Blue Sky", 10000));
		host.tap("song_state_bt", 3);
		assertTrue(host.waitText("Sing", 10000));
		host.tap("song_state_bt", 3);
		host.tapText("Kroom ordered");
		assertTrue(host.waitText("Blue Sky\nAlice", 8000));
		host.back();

		// Bob ends his song: Alice's turn; her clock shows the time left, then less, and the lyric,
		// drawn as on the screen, moves on from its first line
		assertTrue(MicServer.endSongAs(BOB, DANGDUT));
		assertTrue(host.waitTextIn("kroom_singer_nick_tv", "Alice", 12000));
		// her sound panel: the voice slider down to 0 leaves the accompaniment playing; the music
		// slider's 0 silences it
		host.tap("change_key");
		slideToStart(host.find("dialog_kroom_effect_human_sb"));
		assertTrue(speaker() > 0);
		slideToStart(host.find("dialog_kroom_effect_music_sb"));
		assertEquals(0, speaker());
		host.tap("dialog_kroom_effect_close");
		assertTrue(host.waitTextIn("kroom_clock", "00:0", 20000));
		final String left = host.text("kroom_clock");
		assertTrue(host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return host.text("kroom_clock").compareTo(left) < 0; } }, 20000));
		final LyricViewLive lyric = (LyricViewLive) host.find("kroom_lrc");
		final Canvas frame = new Canvas(Bitmap.createBitmap(lyric.getWidth(), lyric.getHeight(), Bitmap.Config.ARGB_8888));
		assertTrue(host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { lyric.draw(frame); return lyric.getDrawer().getCurrentLine() > 0; } }, 20000));
		assertTrue(received(BOB, 701, "Blue Sky"));

		// she ends her song: nobody sings, Bob hears its report
		host.tap("kroom_close");
		host.tap("confirm_dialog_positive");
		assertTrue(host.waitShown("kroom_no_sing", 8000));
		assertTrue(received(BOB, 707, ""));
		assertFalse(room.findViewById(com.cwj.hsing.R.id.kroom_close).isShown());

		// she sings it again with her sound panel open; the song ends under the panel, whose key
		// button and sliders then only move the key and the sliders shown
		host.tap("kroom_order_song");
		assertTrue(host.waitText("Blue Sky", 10000));
		host.tap("song_state_bt", 3);
		host.back();
		assertTrue(host.waitTextIn("kroom_singer_nick_tv", "Alice", 12000));
		host.tap("change_key");
		final View noSing = room.findViewById(com.cwj.hsing.R.id.kroom_no_sing);
		assertTrue(host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return noSing.isShown(); } }, 30000));
		host.tap("dialog_kroom_effect_key_up");
		assertEquals("+1", host.text("dialog_kroom_effect_key_tv"));
		for (String bar : new String[] {"dialog_kroom_effect_human_sb", "dialog_kroom_effect_music_sb"}) {
			host.touch(bar);
			assertTrue(((android.widget.SeekBar) host.find(bar)).getProgress() > 0);
		}
	}

	/** A finger on a slider's middle, then down and up at its left end (it opens at 0, so the middle moves it first). */
	private void slideToStart(View bar) {
		host.touch(bar);
		long t = SystemClock.uptimeMillis();
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, bar.getHeight() / 2f, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 0, bar.getHeight() / 2f, 0));
		host.idle(0);
	}

	/** The speaker's writes with sound among 20 writes after the next 3 (those may be on their way). */
	private long speaker() {
		for (final int n : new int[] {3, 20}) {
			synchronized (heard) { heard[0] = 0; heard[1] = 0; }
			assertTrue(host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { synchronized (heard) { return heard[0] >= n; } } }, 10000));
		}
		synchronized (heard) { return heard[1]; }
	}

	private static boolean received(int uid, int method, String song) {
		for (JsonObject line : MicServer.received(uid)) {
			if (line.get("method").getAsInt() == method && line.toString().contains(song)) return true;
		}
		return false;
	}
}
