package com.quavovo.hsing.mv;

import static org.junit.Assert.assertTrue;

import android.widget.TextView;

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
 * J10, the MV's clip ("Mv record sixty second"): the two lines picked on the lyric picker (the
 * second and third of Cinta Pertama's four, 2 s each) make a 4 s clip, and the take ends with it,
 * short of the whole 8 s song.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class MvClipTest {

	@Test
	public void aClipOfTwoPickedLinesRecordsOnlyThem() {
		StandIns.start();
		AppHost host = new AppHost();
		host.micFrom(new File("stubs/test/standin/files/sing/voice.wav"));
		host.logIn("912345678", "alice123");
		host.openLyricScreen("song_state_bt", 1);
		host.tap("activity_lyric_mark_mv");
		host.tap("activity_lyric_mark_start_recording_btn");
		assertTrue(host.waitTop(MvRecordActivity.class, 5000));
		host.tap("record_a_minute_tv");
		assertTrue(host.waitTop(SelectLyricActivity.class, 5000));
		host.tapText("ma di ha ti");
		host.tapText("ka mu dan a");
		host.tap("start_record_tv");
		assertTrue(host.waitFor(new BooleanSupplier() {
			@Override
			public boolean getAsBoolean() {
				return host.top() instanceof MvRecordActivity
					&& "00:04".equals(text(host, "kmusic_activity_accompany_time_length_tv"));
			}
		}, 20000));
		assertTrue(host.waitTop(MvEditActivity.class, 60000));
		// the take stops a second after the clip's end, short of the song's end
		String take = text(host, "mv_control_recorded_alltime");
		assertTrue(take, take.matches("00:0[4-6]"));
	}

	private static String text(AppHost host, String id) {
		return ((TextView) host.find(id)).getText().toString();
	}
}
