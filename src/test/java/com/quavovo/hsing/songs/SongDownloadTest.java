package com.quavovo.hsing.songs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quavovo.hsing.AppHost;
import com.quavovo.hsing.StandIns;
import com.quavovo.hsing.activity.HotMusicActivity;
import com.quavovo.hsing.activity.LyricMarkActivity;
import com.quavovo.hsing.database.SongDao;
import com.quavovo.hsing.ui.recorded.DownloadedActivity;
import com.quavovo.hsing.utils.ApiConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * J7: tapping Sing on a song downloads its lyric and accompaniment (resuming a download that was
 * cut off, with an HTTP Range request), the lyric shows, and the song is listed under Downloaded.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class SongDownloadTest {
	private AppHost host;

	@Before
	public void setUp() {
		StandIns.start();
		host = new AppHost();
	}

	@Test
	public void aSongDownloadsResumingACutOffFileAndIsListedUnderDownloaded() throws Exception {
		SongSteps.openLibrary(host);
		byte[] mp3 = Files.readAllBytes(new File("stubs/test/standin/files/songs/5004.mp3").toPath());
		// An earlier download of Cinta Pertama stopped after 10000 bytes.
		File accompaniment = new File(ApiConfig.rootPath + "5004.hsing");
		File cutOff = new File(accompaniment.getPath() + ".temp");
		cutOff.getParentFile().mkdirs();
		Files.write(cutOff.toPath(), Arrays.copyOf(mp3, 10000));

		host.tap("song_state_bt", 1);
		assertTrue(host.waitFor(() -> host.top() instanceof LyricMarkActivity, 5000));
		assertTrue(host.waitFor(accompaniment::isFile, 10000));
		// Resumed from byte 10000: the saved file is the served one, not 10000 bytes plus all of it.
		assertArrayEquals(mp3, Files.readAllBytes(accompaniment.toPath()));
		assertFalse(cutOff.exists());
		assertTrue(host.waitFor(() -> SongSteps.texts(host).contains("Cin ta per ta"), 5000));
		assertEquals(1, SongDao.getInstance(RuntimeEnvironment.getApplication()).getSongsByBgm(false).size());

		host.back();
		assertTrue(host.top() instanceof HotMusicActivity);
		host.tap("download_accompany_tv");
		assertTrue(host.top() instanceof DownloadedActivity);
		host.idle(1000);
		assertTrue(SongSteps.texts(host).contains("Cinta Pertama"));
		assertFalse(SongSteps.texts(host).contains("Blue Sky"));
	}
}
