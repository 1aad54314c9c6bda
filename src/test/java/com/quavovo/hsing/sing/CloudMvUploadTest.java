package com.quavovo.hsing.sing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.google.gson.JsonObject;
import com.quavovo.hsing.AppHost;
import com.quavovo.hsing.StandIns;
import com.quavovo.hsing.activity.MvEditActivity;
import com.quavovo.hsing.activity.MvRecordActivity;
import com.quavovo.hsing.utils.ApiConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

import standin.Backend;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * J12 for an MV over the cloud storage (mv_upload_type 1): the MV goes up in blocks and the work
 * keeps the video sent.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class CloudMvUploadTest {
	@Test
	public void anMvGoesUpThroughTheCloudStorage() throws Exception {
		StandIns.start();
		Backend.state().configure.addProperty("mv_upload_type", 1);
		AppHost host = new AppHost();
		host.micFrom(SingRecordTest.VOICE);
		host.logIn("912345678", "alice123");
		host.openLyricScreen("sing_no_accompany_tv", 1);
		host.tap("activity_lyric_mark_mv");
		host.tap("activity_lyric_mark_start_recording_btn");
		assertTrue(host.waitTop(MvRecordActivity.class, 5000));
		// The editing screen can take up to 60 s to open.
		host.tap("record_long_tv");
		assertTrue(host.waitTop(MvEditActivity.class, 60000));
		SingSteps.publish(host, "edit_mv_publish_tv", "My cloud MV");
		assertTrue(host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return host.find("upload_success_rl").getVisibility() == View.VISIBLE; } }, 30000));

		JsonObject work = SingSteps.lastWork();
		assertEquals(100001, work.get("uid").getAsInt());
		assertEquals("My cloud MV", work.get("desc").getAsString());
		assertEquals(3, work.get("type").getAsInt());
		int id = work.get("id").getAsInt();
		// At least one PUT reaching the ucloud_mv_File path shows the blocks went through cloud
		// storage.
		assertTrue(Backend.requests().stream().anyMatch(new Predicate<String>() { @Override public boolean test(String q) { return q.startsWith("PUT ") && q.contains("/ucloud/ucloud_mv_File"); } }));
		// With no UploadMV action logged, the direct upload path was not used at all.
		assertTrue(Backend.requests().stream().noneMatch(new Predicate<String>() { @Override public boolean test(String q) { return q.contains("action=UploadMV"); } }));
		// the work's video is the MP4 sent (kept as cache/<id>.mv), its sound the take (18 s and more)
		assertArrayEquals(Files.readAllBytes(new File(ApiConfig.cacheDir, id + ".mv").toPath()), Backend.state().file("/files/works/" + id + ".mp4").bytes);
		byte[] audio = Backend.state().file("/files/works/" + id + ".wav").bytes;
		// The duration is (bytes − 44 header) / 2 bytes per sample / 44100; for example 1,587,644
		// bytes gives (1,587,600 / 2) / 44100 = 18 s.
		assertTrue((audio.length - 44) / 2 / 44100 >= 18);
	}
}
