/*
 * Sings row 6 with song_upload_type 1, publishes it, and checks that the take went up in 64 KiB
 * blocks. A subscriber on event 207 collects the Float progress values, which must not end up
 * empty. Upload completion is read from MySongStore and then from the success bar. The count of
 * MultiUploadPart requests must equal the take's size in 65536-byte blocks, and no UploadSong
 * request may appear. The stored WAV must last over a minute and be mostly non-silent.
 */
package com.quavovo.hsing.sing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.google.gson.JsonObject;
import com.quavovo.hsing.AppHost;
import com.quavovo.hsing.StandIns;
import com.quavovo.hsing.database.MySongStore;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.model.MySong;
import com.quavovo.hsing.ui.recorded.PlaybackActivity;
import com.quavovo.hsing.utils.ApiConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import standin.Backend;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * J12 over the cloud storage (song_upload_type 1): a take goes up in blocks, the upload bar follows
 * it, and the work's audio is the take.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class CloudUploadTest {
	@Test
	public void aTakeGoesUpThroughTheCloudStorage() throws Exception {
		StandIns.start();
		Backend.state().configure.addProperty("song_upload_type", 1);
		AppHost host = new AppHost();
		host.micFrom(SingRecordTest.VOICE);
		List<Float> progress = new ArrayList<>();
		// Each event 207 carries a Float, which is collected here to prove the upload bar was fed.
		EventBus.EventSubscriber bar = new EventBus.EventSubscriber() { @Override public void onEvent(EventBus.EventMessage e) { progress.add((Float) e.data); } };
		EventBus.getInstance().register(bar, 207);

		SingSteps.singSong(host, 6);
		assertTrue(host.waitTop(PlaybackActivity.class, 120000));
		SingSteps.publish(host, "kmusic_activity_publish_tv", "Sung to the cloud");
		MySongStore store = MySongStore.getInstance(RuntimeEnvironment.getApplication());
		// The newest song sits at index 0 of getAllSongs, and its isUpLoad flag turns UPLOADED
		// when the upload ends.
		assertTrue(host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return store.getAllSongs().get(0).isUpLoad == MySong.UPLOADED; } }, 30000));
		assertTrue(host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return host.find("upload_success_rl").getVisibility() == View.VISIBLE; } }, 5000));
		assertFalse(progress.isEmpty());

		// the work: Alice's newest, with the description typed; the take went up in blocks, not by UploadSong
		JsonObject work = SingSteps.lastWork();
		assertEquals(100001, work.get("uid").getAsInt());
		assertEquals("Long Road", work.get("name").getAsString());
		assertEquals("Sung to the cloud", work.get("desc").getAsString());
		int id = work.get("id").getAsInt();
		// The take's local copy, cache/<id>.hsing, sets how many blocks are expected.
		File take = new File(ApiConfig.cacheDir, id + ".hsing");
		long parts = Backend.requests().stream().filter(new Predicate<String>() { @Override public boolean test(String q) { return q.contains("action=MultiUploadPart"); } }).count();
		// This is ceiling division: a 200,000-byte take gives (200,000 + 65,535) / 65,536 = 4
		// parts.
		assertEquals((take.length() + 65535) / 65536, parts);
		// A single-part count would pass the equality for a tiny file without proving any
		// splitting.
		assertTrue(parts > 1);
		assertTrue(Backend.requests().stream().noneMatch(new Predicate<String>() { @Override public boolean test(String q) { return q.contains("action=UploadSong"); } }));
		// its audio is the take decoded: over a minute (16-bit mono WAV, 44-byte header), not silent
		byte[] audio = Backend.state().file("/files/works/" + id + ".wav").bytes;
		assertTrue((audio.length - 44) / 2 / 44100 >= 60);
		int loud = 0;
		// Each little-endian sample is rebuilt from a masked low byte and a sign-extended high
		// byte, then counted if its magnitude exceeds 1000.
		for (int i = 44; i + 1 < audio.length; i += 2) if (Math.abs((short) ((audio[i] & 0xff) | (audio[i + 1] << 8))) > 1000) loud++;
		// More than 44,100 loud samples means over a second of sound at 44,100 Hz.
		assertTrue(loud > 44100);
	}
}
