package com.quavovo.hsing.mv;

import static org.junit.Assert.assertTrue;

import com.quavovo.hsing.AppHost;
import com.quavovo.hsing.StandIns;
import com.quavovo.hsing.activity.MvEditActivity;
import com.quavovo.hsing.activity.MvRecordActivity;
import com.quavovo.hsing.activity.SelectLyricActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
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
		host.tap("record_a_minute_tv");
		assertTrue(host.waitTop(SelectLyricActivity.class, 5000));
		host.tapText("ma di ha ti");
		host.tapText("ka mu dan a");
		host.tap("start_record_tv");
		assertTrue(host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return host.top() instanceof MvRecordActivity && "00:04".equals(MvSteps.text(host, "kmusic_activity_accompany_time_length_tv")); } }, 20000));
		assertTrue(host.waitTop(MvEditActivity.class, 60000));
		// the take stops a second after the clip's end, short of the song's end
		String take = MvSteps.text(host, "mv_control_recorded_alltime");
		assertTrue(take, take.matches("00:0[4-6]"));
	}
}
