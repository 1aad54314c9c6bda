package com.quavovo.hsing.sing;

import static org.junit.Assert.assertTrue;

import com.quavovo.hsing.AppHost;
import com.quavovo.hsing.StandIns;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class SingRecordTest {
	private AppHost host;

	@Before
	public void setUp() {
		StandIns.start();
		host = new AppHost();
		host.micFrom(new File("stubs/test/standin/files/sing/voice.wav"));
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		org.robolectric.shadows.ShadowStatFs.registerStats(android.os.Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
	}

	@Test
	public void singARecordedTake() {
		host.logIn("912345678", "alice123");
		host.tap("main_sing_btn");
		host.idle(3000);
		dump("hot");
		host.tap("song_state_bt", 1);
		host.idle(3000);
		dump("after sing tap");
		host.tap("activity_lyric_mark_start_recording_btn");
		host.idle(2000);
		dump("recording");
		host.waitFor(() -> host.top() instanceof com.quavovo.hsing.ui.recorded.PlaybackActivity, 20000);
		host.idle(2000);
		dump("playback");
		host.tap("kmusic_activity_save_tv");
		host.waitFor(() -> false, 8000);
		dump("saved");
		try {
			java.io.File out = new java.io.File("/tmp/scratch/take"); out.mkdirs();
			com.quavovo.hsing.model.MySong ms = com.quavovo.hsing.database.MySongStore.getInstance(org.robolectric.RuntimeEnvironment.getApplication()).getAllSongs().get(0);
			String[] files = {com.quavovo.hsing.utils.ApiConfig.tempDir + "/" + ms.timeSpan + ".hsing", com.quavovo.hsing.utils.ApiConfig.recorderPcmPath, com.quavovo.hsing.utils.ApiConfig.accompanyPcmPath, com.quavovo.hsing.utils.ApiConfig.rootPath + "5004.hsing", com.quavovo.hsing.utils.ApiConfig.appDir + "/music.hsing", com.quavovo.hsing.utils.ApiConfig.decAccomPcmPath};
			for (String f : files) { System.out.println("FILE " + f + " " + new java.io.File(f).length()); java.nio.file.Files.copy(java.nio.file.Paths.get(f), java.nio.file.Paths.get("/tmp/scratch/take/" + new java.io.File(f).getName()), java.nio.file.StandardCopyOption.REPLACE_EXISTING); }
		} catch (Exception e) { throw new RuntimeException(e); }
	}

	private void dump(String what) {
		StringBuilder sb = new StringBuilder();
		AppHost.dump(host.screen(), 0, sb);
		System.out.println("=== " + what + " " + host.top().getClass().getName() + "\n" + sb);
	}
}
