package com.quavovo.hsing.songs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quavovo.hsing.AppHost;
import com.quavovo.hsing.StandIns;
import com.quavovo.hsing.activity.HotMusicActivity;
import com.quavovo.hsing.activity.LyricMarkActivity;
import com.quavovo.hsing.ui.recorded.DownloadedActivity;
import com.quavovo.hsing.utils.ApiConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import standin.Backend;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * J7: Sing on a song downloads it (resuming a cut-off file) and lists it under Downloaded, from
 * where it opens without a download.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class SongDownloadTest {
	@Test
	public void aSongDownloadsResumingACutOffFileAndIsListedUnderDownloaded() throws Exception {
		StandIns.start();
		AppHost host = new AppHost();
		SongSteps.openLibrary(host);
		byte[] mp3 = Files.readAllBytes(new File("stubs/test/standin/files/songs/5004.mp3").toPath());
		// An earlier download of Cinta Pertama stopped after 10000 bytes (zeros here, so that kept
		// bytes can be told from fetched ones).
		File accompaniment = new File(ApiConfig.rootPath + "5004.hsing");
		File cutOff = new File(accompaniment.getPath() + ".temp");
		cutOff.getParentFile().mkdirs();
		Files.write(cutOff.toPath(), new byte[10000]);

		host.tap("song_state_bt", 1);
		assertTrue(host.waitTop(LyricMarkActivity.class, 10000));
		assertTrue(host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return accompaniment.isFile(); } }, 10000));
		// Resumed from byte 10000: the 10000 bytes kept, then the rest of the served file.
		byte[] saved = Files.readAllBytes(accompaniment.toPath());
		assertArrayEquals(new byte[10000], Arrays.copyOf(saved, 10000));
		assertArrayEquals(Arrays.copyOfRange(mp3, 10000, mp3.length), Arrays.copyOfRange(saved, 10000, saved.length));
		assertFalse(cutOff.exists());
		assertTrue(SongSteps.waitText(host, "Cin ta per ta", 10000));

		host.back();
		assertTrue(host.top() instanceof HotMusicActivity);
		host.tap("download_accompany_tv");
		assertTrue(host.top() instanceof DownloadedActivity);
		assertTrue(SongSteps.waitText(host, "Cinta Pertama", 5000));
		assertFalse(SongSteps.texts(host).contains("Blue Sky"));

		// Sung from there, the song opens from the saved files: nothing is fetched again.
		long fetches = mp3Fetches();
		assertTrue(fetches > 0);
		host.tap("song_state_bt", 1);
		assertTrue(host.waitTop(LyricMarkActivity.class, 10000) && SongSteps.waitText(host, "Cin ta per ta", 10000));
		assertEquals(fetches, mp3Fetches());
	}

	private static long mp3Fetches() {
		return Backend.requests().stream().filter(new Predicate<String>() { @Override public boolean test(String q) { return q.contains("/files/songs/5004.mp3"); } }).count();
	}
}
