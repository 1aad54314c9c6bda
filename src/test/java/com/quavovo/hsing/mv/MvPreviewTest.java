package com.quavovo.hsing.mv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quavovo.hsing.AppHost;
import com.quavovo.hsing.StandIns;
import com.quavovo.hsing.activity.LocalRecordActivity;
import com.quavovo.hsing.activity.MvEditActivity;
import com.quavovo.hsing.activity.MvPreviewActivity;
import com.quavovo.hsing.database.MySongStore;
import com.quavovo.hsing.model.MySong;
import com.quavovo.hsing.ui.recorded.UploadMVFileActivity;
import com.quavovo.hsing.utils.ApiConfig;

import org.jcodec.containers.mp4.MP4Util;
import org.jcodec.containers.mp4.boxes.MovieBox;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.function.BooleanSupplier;

/**
 * J10: an MV saved from the edit screen is listed in the local records; its row opens the preview,
 * which plays the saved MP4 on its TextureView, and Present opens the upload screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class MvPreviewTest {
	private AppHost host;

	@Before
	public void setUp() {
		StandIns.start();
		host = new AppHost();
		host.micFrom(new File("stubs/test/standin/files/sing/voice.wav"));
	}

	@Test
	public void saveAndPreviewAnMv() throws Exception {
		MvSteps.openMvCamera(host, "sing_no_accompany_tv", 1);
		host.tap("record_long_tv");
		assertTrue(host.waitTop(MvEditActivity.class, 60000));
		host.tap("edit_mv_save_tv");
		assertTrue(host.waitTop(LocalRecordActivity.class, 60000));
		host.idle(1000);

		host.tap("list_item_local_record_top_layout", 1);
		assertTrue(host.waitTop(MvPreviewActivity.class, 5000));
		// the preview plays the saved MP4: its length from the file (the take of the 20 s song, less
		// the first frame's wait), the time moving on
		MySong saved = MySongStore.getInstance(RuntimeEnvironment.getApplication()).getAllSongs().get(0);
		MovieBox movie = MP4Util.parseMovie(new File(ApiConfig.tempDir + saved.timeSpan + ".mv"));
		final long seconds = movie.getDuration() / movie.getTimescale();
		assertTrue("the MP4 lasts " + seconds + " s", seconds >= 19);
		assertTrue(host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return String.format("%02d:%02d", seconds / 60, seconds % 60).equals(host.text("mv_control_recorded_alltime")); } }, 5000));
		assertTrue(host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return host.text("mv_control_recorded_intime").matches("00:0[1-9]"); } }, 20000));

		host.tap("mv_preview_publish_tv");
		assertTrue(host.waitTop(UploadMVFileActivity.class, 5000));
		// the length counter counts the text the description field starts with (GBK bytes)
		String desc = host.text("share_song_edit").trim();
		assertFalse(desc.isEmpty());
		assertEquals(desc.getBytes("GBK").length + "/400", host.text("activity_edit_sign_length_limit_tv"));
	}

}
