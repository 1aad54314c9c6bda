package com.quavovo.hsing.mv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import com.quavovo.hsing.AppHost;
import com.quavovo.hsing.StandIns;
import com.quavovo.hsing.utils.ApiConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.Backend;
import standin.State;

import com.quavovo.hsing.activity.MvEditActivity;

import org.jcodec.api.FrameGrab;
import org.jcodec.common.DemuxerTrack;
import org.jcodec.common.io.FileChannelWrapper;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.Packet;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/**
 * J10: an MV recorded with the camera and published: its MP4 holds a decoding picture per recorded
 * frame and the take's sound.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class MvRecordPublishTest {
	private AppHost host;

	@Before
	public void setUp() {
		StandIns.start();
		host = new AppHost();
		host.micFrom(new File("stubs/test/standin/files/sing/voice.wav"));
	}

	@Test
	public void recordEditAndPublishAnMv() throws Exception {
		MvSteps.openMvCamera(host, "sing_no_accompany_tv", 1); // the 20 s song without accompaniment
		host.tap("record_long_tv");
		// the take ends with the song and opens the edit screen
		assertTrue(host.waitTop(MvEditActivity.class, 60000));

		// the camera's take: a 4-byte length and an H.264 access unit per frame, a time entry each
		ByteBuffer video = ByteBuffer.wrap(Files.readAllBytes(new File(ApiConfig.videoTmpPath).toPath()));
		int units = 0;
		while (video.remaining() >= 4) {
			int len = video.getInt();
			assertEquals(1, video.get(video.position() + 3)); // Annex B start code
			video.position(video.position() + len);
			units++;
		}
		assertTrue("frames recorded: " + units, units > 0);
		assertEquals(units, new File(ApiConfig.timePtsPath).length() / 12);

		// the edit screen plays it for as long as its frames span (the last time entry's running
		// total, in ms); the take ends with the 20 s song, so they span it, less the first frame's wait
		ByteBuffer times = ByteBuffer.wrap(Files.readAllBytes(new File(ApiConfig.timePtsPath).toPath()));
		long span = times.getLong(times.limit() - 8) / 1000;
		assertTrue("the frames span " + span + " s", span >= 19);
		assertEquals(String.format("%02d:%02d", span / 60, span % 60), host.text("mv_control_recorded_alltime"));
		assertTrue(host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return host.text("mv_control_recorded_intime").matches("00:0[1-9]"); } }, 20000));

		// publishing saves the edit and makes a work holding the MP4
		MvSteps.publish(host, "edit_mv_publish_tv", "My first MV");
		State s = Backend.state();
		assertTrue(host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return "My first MV".equals(lastWork(s).get("desc").getAsString()); } }, 30000));
		JsonObject work = lastWork(s);
		assertEquals(100001, work.get("uid").getAsInt());
		assertEquals(3, work.get("type").getAsInt()); // a solo MV
		File mp4 = File.createTempFile("work", ".mp4");
		Files.write(mp4.toPath(), s.file("/files/works/" + work.get("id").getAsInt() + ".mp4").bytes);
		try (FileChannelWrapper ch = NIOUtils.readableChannel(mp4)) {
			MP4Demuxer demuxer = MP4Demuxer.createMP4Demuxer(ch);
			// a picture for each recorded frame, decoding as H.264
			assertEquals(units, demuxer.getVideoTracks().get(0).getMeta().getTotalFrames());
			int pictures = 0;
			try (FileChannelWrapper ch2 = NIOUtils.readableChannel(mp4)) {
				FrameGrab grab = FrameGrab.createFrameGrab(ch2);
				while (grab.getNativeFrame() != null) pictures++;
			}
			assertEquals(units, pictures);
			// the sound: 44.1 kHz stereo 16-bit samples as long as the take, the voice in them
			DemuxerTrack audio = demuxer.getAudioTracks().get(0);
			long bytes = 0, loud = 0;
			Packet p;
			while ((p = audio.nextFrame()) != null) {
				ByteBuffer b = p.getData().order(ByteOrder.LITTLE_ENDIAN);
				bytes += b.remaining();
				while (b.remaining() >= 2) if (Math.abs(b.getShort()) > 1000) loud++;
			}
			assertTrue(bytes > 44100 * 4 * 18);
			assertTrue(loud > 10000);
		}
	}

	private static JsonObject lastWork(State s) {
		JsonArray works = State.array(s.seed, "works");
		return works.get(works.size() - 1).getAsJsonObject();
	}

}
