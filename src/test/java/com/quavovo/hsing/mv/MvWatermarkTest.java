package com.quavovo.hsing.mv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.pm.PackageInfo;
import android.view.View;

import com.quavovo.hsing.AppHost;
import com.quavovo.hsing.StandIns;
import com.quavovo.hsing.activity.LyricMarkActivity;
import com.quavovo.hsing.activity.MainActivity;
import com.quavovo.hsing.activity.MvEditActivity;
import com.quavovo.hsing.activity.MvRecordActivity;
import com.quavovo.hsing.ui.recorded.UploadMVFileActivity;
import com.quavovo.hsing.utils.ApiConfig;
import com.quavovo.hsing.utils.FileUtils;
import com.quavovo.hsing.views.UploadLayout;
import com.syderia.WatermarkProgressDialog;

import org.jcodec.api.FrameGrab;
import org.jcodec.common.DemuxerTrack;
import org.jcodec.common.io.FileChannelWrapper;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.Packet;
import org.jcodec.common.model.Picture;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import standin.Backend;
import standin.State;

/**
 * J10, sharing an MV to Instagram: after publishing, with the work's MV in the player's cache, the
 * Instagram share of the upload panel (the share item the app's other flavours list) has the
 * watermark writer copy the cached MV with the watermark merged into each picture; the copy's pictures decode as H.264 and its sound is the MV's.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the dialog draws the watermark picture
public class MvWatermarkTest {
	private AppHost host;

	@Before
	public void setUp() {
		StandIns.start();
		host = new AppHost();
		host.micFrom(new File("stubs/test/standin/files/sing/voice.wav"));
	}

	@Test
	public void shareAnMvWithTheWatermark() throws Exception {
		host.logIn("912345678", "alice123");
		host.tap("main_sing_btn");
		host.idle(3000);
		host.tap("sing_no_accompany_tv");
		assertTrue(host.waitFor(() -> host.top() instanceof LyricMarkActivity, 5000));
		assertTrue(host.waitFor(() -> host.top().findViewById(com.cwj.hsing.R.id.content_linear_layout).getVisibility() == View.VISIBLE, 15000));
		host.tap("activity_lyric_mark_mv");
		host.tap("activity_lyric_mark_start_recording_btn");
		assertTrue(host.waitFor(() -> host.top() instanceof MvRecordActivity, 5000));
		host.tap("record_long_tv");
		assertTrue(host.waitFor(() -> host.top() instanceof MvEditActivity, 60000));
		host.tap("edit_mv_publish_tv");
		assertTrue(host.waitFor(() -> host.top() instanceof UploadMVFileActivity, 60000));
		host.type("share_song_edit", "My first MV");
		shadowOf(host.top()).clickMenuItem(com.cwj.hsing.R.id.share_id);
		assertTrue(host.waitFor(() -> host.top() instanceof MainActivity, 30000));
		UploadLayout upload = (UploadLayout) host.find("chorus_upload_rl");
		State st = Backend.state();
		assertTrue(host.waitFor(() -> "My first MV".equals(lastWork(st).get("desc").getAsString()), 30000));
		host.idle(2000);
		// the player's cache holds the work's MV once it has played (here written as it downloads it)
		int id = lastWork(st).get("id").getAsInt();
		File source = new File(ApiConfig.cacheDir + id + ".mv");
		Files.write(source.toPath(), st.file("/files/works/" + id + ".mp4").bytes);

		// the device has Instagram
		PackageInfo ins = new PackageInfo();
		ins.packageName = "com.instagram.android";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(ins);
		upload.shareToIns();
		host.idle(500);
		Dialog saving = ShadowDialog.getLatestDialog();
		assertTrue(saving instanceof WatermarkProgressDialog);
		assertTrue(host.waitFor(() -> !saving.isShowing(), 400000));

		File marked = new File(FileUtils.getVideoDir() + source.getName());
		int frames = pictures(source), markedFrames = pictures(marked);
		System.out.println("[watermark] " + source + ": " + frames + " pictures; " + marked + ": " + markedFrames + " pictures, "
				+ audioBytes(source) + " / " + audioBytes(marked) + " audio bytes");
		assertTrue(markedFrames > frames * 9 / 10);
		assertEquals(audioBytes(source), audioBytes(marked));
		// the watermark sits in the top left corner of each picture
		Picture a = first(source), b = first(marked);
		int differ = 0;
		for (int y = 0; y < 16; y++) for (int x = 0; x < 16; x++) {
			if (Math.abs(a.getPlaneData(0)[y * a.getPlaneWidth(0) + x] - b.getPlaneData(0)[y * b.getPlaneWidth(0) + x]) > 16) differ++;
		}
		assertTrue("changed pixels: " + differ, differ > 128);
	}

	private static JsonObject lastWork(State s) {
		JsonArray works = State.array(s.seed, "works");
		return works.get(works.size() - 1).getAsJsonObject();
	}

	private static int pictures(File mp4) throws Exception {
		try (FileChannelWrapper ch = NIOUtils.readableChannel(mp4)) {
			FrameGrab grab = FrameGrab.createFrameGrab(ch);
			int n = 0;
			while (grab.getNativeFrame() != null) n++;
			return n;
		}
	}

	private static Picture first(File mp4) throws Exception {
		try (FileChannelWrapper ch = NIOUtils.readableChannel(mp4)) {
			return FrameGrab.createFrameGrab(ch).getNativeFrame();
		}
	}

	private static long audioBytes(File mp4) throws Exception {
		try (FileChannelWrapper ch = NIOUtils.readableChannel(mp4)) {
			DemuxerTrack audio = MP4Demuxer.createMP4Demuxer(ch).getAudioTracks().get(0);
			long bytes = 0;
			Packet p;
			while ((p = audio.nextFrame()) != null) bytes += p.getData().remaining();
			return bytes;
		}
	}
}
