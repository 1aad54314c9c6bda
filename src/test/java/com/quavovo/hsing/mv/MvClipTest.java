package com.quavovo.hsing.mv;

import static org.junit.Assert.assertTrue;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import com.quavovo.hsing.AppHost;
import com.quavovo.hsing.StandIns;
import com.quavovo.hsing.activity.MvEditActivity;
import com.quavovo.hsing.activity.SelectLyricActivity;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.utils.ApiConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * J10, the MV's clip: two lines picked on the lyric picker make a 4 s clip, and the take ends with it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class MvClipTest {

	@Test
	public void aClipOfTwoPickedLinesRecordsOnlyThem() {
		StandIns.start();
		AppHost host = new AppHost();
		host.micFrom(new File("stubs/test/standin/files/sing/voice.wav"));
		MvSteps.openMvCamera(host, "song_state_bt", 1);
		final List<String> shown = new ArrayList<>();
		((TextView) host.find("kmusic_activity_accompany_time_length_tv")).addTextChangedListener(new TextWatcher() {
			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override public void afterTextChanged(Editable s) { shown.add(s.toString()); }
		});
		host.tap("record_a_minute_tv");
		assertTrue(host.waitTop(SelectLyricActivity.class, 5000));
		// the picker takes each pick's range from the app's event bus: start once it has both
		final int[] ranges = {0};
		EventBus.EventSubscriber picks = new EventBus.EventSubscriber() {
			@Override public void onEvent(EventBus.EventMessage e) { ranges[0]++; }
		};
		EventBus.getInstance().register(picks, -45);
		host.tapText("ma di ha ti");
		host.tapText("ka mu dan a");
		assertTrue(host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return ranges[0] == 2; } }, 5000));
		host.tap("start_record_tv");
		assertTrue(host.waitTop(MvEditActivity.class, 60000));
		// the record screen showed the clip's length (it counts down as the take runs)
		assertTrue(shown.toString(), shown.contains("00:04"));
		// the take stops after the clip, short of the song's 8 s: the voice recorded (44.1 kHz stereo
		// 16-bit) lasts the clip, not the song
		long take = new File(ApiConfig.recorderPcmPath).length() * 1000 / (44100 * 4);
		assertTrue(take + " ms", take >= 4000 && take < 8000);
	}
}
