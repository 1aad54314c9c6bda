package com.quavovo.hsing.mv;

import static org.junit.Assert.assertEquals;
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

/**
 * J10, the MV's clip ("Mv record sixty second"): the two lines picked on the lyric picker (the
 * second and third of Cinta Pertama's four, 2 s each) are the take: 4 s instead of the whole 8 s
 * song.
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
		assertTrue(host.waitFor(() -> host.top() instanceof MvRecordActivity, 5000));
		host.tap("record_a_minute_tv");
		assertTrue(host.waitFor(() -> host.top() instanceof SelectLyricActivity, 5000));
		host.tapText("ma di ha ti");
		host.tapText("ka mu dan a");
		host.tap("start_record_tv");
		assertTrue(host.waitFor(() -> host.top() instanceof MvEditActivity, 60000));
		assertEquals("00:04", ((TextView) host.find("mv_control_recorded_alltime")).getText().toString());
	}
}
