package com.quavovo.hsing.mv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.quavovo.hsing.AppHost;
import com.quavovo.hsing.StandIns;
import com.quavovo.hsing.activity.LyricMarkActivity;
import com.quavovo.hsing.activity.MvRecordActivity;
import com.quavovo.hsing.utils.ApiConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import com.quavovo.hsing.activity.LocalRecordActivity;

import org.jcodec.api.FrameGrab;
import org.jcodec.common.DemuxerTrack;
import org.jcodec.common.io.FileChannelWrapper;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.Packet;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;

/**
 * J10, recording: a song's MV take with the camera (a test picture) and a WAV file as the microphone;
 * the camera engine writes the take's video (one H.264 access unit per recorded frame, each with its
 * time entry) while the song plays.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class MvRecordTest {
	private AppHost host;

	@Before
	public void setUp() {
		StandIns.start();
		org.robolectric.shadows.ShadowLog.stream = System.out;
		host = new AppHost();
		host.micFrom(new File("stubs/test/standin/files/sing/voice.wav"));
	}

	@Test
	public void recordWholeSongWritesTheTake() throws Exception {
		host.logIn("912345678", "alice123");
		host.tap("main_sing_btn");
		host.idle(3000);
		host.tap("song_state_bt", 1);
		assertTrue(host.waitFor(() -> host.top() instanceof LyricMarkActivity, 5000));
		assertTrue(host.waitFor(() -> host.top().findViewById(com.cwj.hsing.R.id.content_linear_layout).getVisibility() == View.VISIBLE, 15000));
		host.tap("activity_lyric_mark_mv");
		host.tap("activity_lyric_mark_start_recording_btn");
		assertTrue(host.waitFor(() -> host.top() instanceof MvRecordActivity, 5000));
		host.tap("record_long_tv");
		// the take ends with the song (8 s) and opens the edit screen
		assertTrue(host.waitFor(() -> host.top() instanceof com.quavovo.hsing.activity.MvEditActivity, 40000));

		// video.tmp: a 4-byte length and an access unit per frame; timepts.tmp: 12 bytes per frame
		ByteBuffer video = ByteBuffer.wrap(Files.readAllBytes(new File(ApiConfig.videoTmpPath).toPath()));
		int units = 0;
		while (video.remaining() >= 4) {
			int len = video.getInt();
			assertEquals(1, video.get(video.position() + 3) & 0xFF); // Annex B start code
			video.position(video.position() + len);
			units++;
		}
		long times = new File(ApiConfig.timePtsPath).length() / 12;
		System.out.println("[mv] access units " + units + ", time entries " + times);
		assertTrue("frames recorded: " + units, units > 30);
		assertEquals(units, times);

		// the edit screen plays the take, then saves it: an MP4 under local records
		host.idle(3000);
		host.tap("edit_mv_save_tv");
		assertTrue(host.waitFor(() -> host.top() instanceof LocalRecordActivity, 60000));
		File[] mv = new File(ApiConfig.tempDir).listFiles((d, n) -> n.endsWith(".mv"));
		assertEquals(1, mv.length);
		try (FileChannelWrapper ch = NIOUtils.readableChannel(mv[0])) {
			MP4Demuxer demuxer = MP4Demuxer.createMP4Demuxer(ch);
			// a picture for each recorded frame, decoding as H.264
			int pictures = 0;
			try (FileChannelWrapper ch2 = NIOUtils.readableChannel(mv[0])) {
				FrameGrab grab = FrameGrab.createFrameGrab(ch2);
				while (grab.getNativeFrame() != null) pictures++;
			}
			assertEquals(units, pictures);
			assertEquals(units, demuxer.getVideoTracks().get(0).getMeta().getTotalFrames());
			// the sound: 44.1 kHz stereo PCM as long as the take, not silent
			DemuxerTrack audio = demuxer.getAudioTracks().get(0);
			long bytes = 0, loud = 0;
			Packet p;
			while ((p = audio.nextFrame()) != null) {
				ByteBuffer b = p.getData().order(java.nio.ByteOrder.LITTLE_ENDIAN);
				bytes += b.remaining();
				while (b.remaining() >= 2) if (Math.abs(b.getShort()) > 1000) loud++;
			}
			System.out.println("[mv] pictures " + pictures + ", audio bytes " + bytes + ", loud samples " + loud);
			assertTrue(bytes > 44100 * 4 * 5);
			assertTrue(loud > 44100);
		}
	}
}
