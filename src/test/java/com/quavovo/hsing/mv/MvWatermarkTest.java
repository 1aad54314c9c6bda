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
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * J10, sharing an MV to Instagram: after publishing, the new work plays from the own page (which
 * caches its MV); the Instagram share of the upload panel (the share item the app's other flavours list)
 * then has the watermark writer copy the cached MV with the
 * watermark merged into each picture; the copy's pictures decode as H.264 and its sound is the MV's.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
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
		host.idle(3000);
		// playing the new work from the own page caches its MV
		host.tapText("Me");
		host.idle(1000);
		host.tap("fragment_me_info");
		host.idle(3000);
		host.tap("song_friends_layout", 1);
		List<File> cached = new ArrayList<>();
		assertTrue(host.waitFor(() -> {
			File[] mv = new File(ApiConfig.cacheDir).listFiles((d, n) -> n.endsWith(".mv"));
			if (mv == null || mv.length == 0) return false;
			cached.add(mv[0]);
			return true;
		}, 60000));
		host.idle(3000);
		host.back();
		host.back();
		host.idle(1000);

		// the device has Instagram
		PackageInfo ins = new PackageInfo();
		ins.packageName = "com.instagram.android";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(ins);
		upload.shareToIns();
		host.idle(500);
		Dialog saving = ShadowDialog.getLatestDialog();
		assertTrue(saving instanceof WatermarkProgressDialog);
		assertTrue(host.waitFor(() -> !saving.isShowing(), 120000));

		File source = cached.get(0);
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
