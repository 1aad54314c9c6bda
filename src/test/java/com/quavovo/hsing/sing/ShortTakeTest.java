/*
 * Sings a short take, row 1 of the hot list, and taps publish. It expects the share_works_tip
 * dialog, a return to LocalRecordActivity, the song left UNUPLOAD in MySongStore, and no new entry
 * in the backend's works array. The works count is read before singing so the final comparison
 * proves nothing was added.
 */
package com.quavovo.hsing.sing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cwj.hsing.R;
import com.quavovo.hsing.AppHost;
import com.quavovo.hsing.StandIns;
import com.quavovo.hsing.activity.LocalRecordActivity;
import com.quavovo.hsing.database.MySongStore;
import com.quavovo.hsing.model.MySong;
import com.quavovo.hsing.ui.recorded.PlaybackActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.Backend;
import standin.State;

/** The app's rule for publishing: a take under a minute is saved and listed, but not uploaded. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class ShortTakeTest {
	@Test
	public void aTakeUnderAMinuteIsKeptButNotPublished() {
		StandIns.start();
		AppHost host = new AppHost();
		host.micFrom(SingRecordTest.VOICE);
		// The seed's works count is taken before the take, so any work the publish attempt adds
		// would show as a difference.
		int works = State.array(Backend.state().seed, "works").size();
		SingSteps.singSong(host, 1);
		assertTrue(host.waitTop(PlaybackActivity.class, 30000));
		host.tap("kmusic_activity_publish_tv");
		// The tip's text is read from the app's own resources, so the wait matches whatever the
		// string is set to.
		String tip = RuntimeEnvironment.getApplication().getString(R.string.share_works_tip);
		assertTrue(host.waitText(tip, 30000));
		host.tap("confirm_dialog_positive");
		assertTrue(host.waitTop(LocalRecordActivity.class, 5000));
		// The newest saved song is at index 0 and must remain UNUPLOAD.
		assertEquals(MySong.UNUPLOAD, MySongStore.getInstance(RuntimeEnvironment.getApplication()).getAllSongs().get(0).isUpLoad);
		assertEquals(works, State.array(Backend.state().seed, "works").size());
	}
}
