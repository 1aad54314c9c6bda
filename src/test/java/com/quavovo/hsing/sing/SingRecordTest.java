package com.quavovo.hsing.sing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.cwj.hsing.R;
import com.quavovo.hsing.AppHost;
import com.quavovo.hsing.StandIns;
import com.quavovo.hsing.activity.LocalRecordActivity;
import com.quavovo.hsing.database.MySongStore;
import com.quavovo.hsing.model.MySong;
import com.quavovo.hsing.ui.recorded.KMusicActivity;
import com.quavovo.hsing.ui.recorded.PlaybackActivity;
import com.quavovo.hsing.utils.ApiConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * J8 + J9: a song sung with a WAV file as the microphone is reviewed with a free effect (VIP ones
 * stay VIP's) and saved as an mp3 of the voice over the accompaniment.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class SingRecordTest {
	static final File VOICE = new File("stubs/test/standin/files/sing/voice.wav");
	private AppHost host;

	@Before
	public void setUp() {
		StandIns.start();
		host = new AppHost();
		host.micFrom(VOICE);
	}

	@Test
	public void singReviewWithAnEffectAndSave() throws Exception {
		SingSteps.singSong(host, 1);
		assertEquals(KMusicActivity.class, host.top().getClass());
		assertEquals("Cinta Pertama", host.text("kmusic_activity_song_name_tv"));
		// the take ends with the accompaniment and opens the review screen
		assertTrue(host.waitTop(PlaybackActivity.class, 30000));
		assertTrue(host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return "00:07".equals(host.text("pl_recorded_alltime")); } }, 5000));
		assertTrue(host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return !"00:00".equals(host.text("pl_recorded_intime")); } }, 10000));

		// a VIP effect stays VIP-only: the dialog offers VIP and the effect in use stays
		host.tapText("Underwater");
		assertTrue(AppHost.texts(host.screen()).contains(RuntimeEnvironment.getApplication().getString(R.string.vip_effect_tip)));
		host.tap("confirm_dialog_negative");
		assertFalse(effect("Underwater").isSelected());
		host.tapText("KTV");
		assertTrue(effect("KTV").isSelected());
		assertFalse(effect("Studio").isSelected());

		host.tap("kmusic_activity_save_tv");
		assertTrue(host.waitTop(LocalRecordActivity.class, 30000));
		assertTrue(host.waitText("Cinta Pertama", 5000));
		List<MySong> saved = MySongStore.getInstance(RuntimeEnvironment.getApplication()).getAllSongs();
		assertEquals(1, saved.size());

		// the saved file: the voice and the accompaniment, mixed (checked on the samples)
		short[] take = Samples.mp3(new File(ApiConfig.tempDir, saved.get(0).timeSpan + ".hsing"));
		short[] accompaniment = Samples.mp3(new File("stubs/test/standin/files/songs/5004.mp3"));
		short[] voice = Samples.wav(VOICE);
		double withAccompaniment = Samples.bestCorrelation(take, accompaniment, 1.0);
		double withVoice = Samples.bestCorrelation(take, voice, 2.0);
		System.out.println("[sing] take ~ accompaniment " + withAccompaniment + ", take ~ voice " + withVoice
				+ ", accompaniment ~ voice " + Samples.bestCorrelation(accompaniment, voice, 2.0));
		assertTrue("accompaniment in the take: " + withAccompaniment, withAccompaniment > 0.5);
		assertTrue("voice in the take: " + withVoice, withVoice > 0.2);

		// a long press on the row only asks to delete it: the lifted finger does not also play it
		View row = host.find("list_item_local_record_top_layout");
		long down = SystemClock.uptimeMillis();
		row.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
		host.idle(1000);
		row.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
		assertTrue(host.waitText(RuntimeEnvironment.getApplication().getString(R.string.delete_myworks_tip), 2000));
		host.tap("confirm_dialog_negative");
		host.idle(500);
		assertFalse(host.shows("list_item_local_record_bottom_layout"));
	}


	private View effect(String name) {
		View v = AppHost.findText(host.screen(), name);
		if (v == null) throw new IllegalStateException("no effect " + name);
		return v;
	}
}
