package com.quavovo.hsing.sing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.cwj.hsing.R;
import com.quavovo.hsing.AppHost;
import com.quavovo.hsing.StandIns;
import com.quavovo.hsing.database.MySongStore;
import com.quavovo.hsing.model.MySong;
import com.quavovo.hsing.ui.recorded.PlaybackActivity;
import com.quavovo.hsing.ui.recorded.UploadMVFileActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import standin.Backend;

/**
 * J12 over the cloud storage, refused: the storage's token request (GetMultiUploadToken) is refused
 * because the singer's login ended on the server; the upload bar shows the failure with its code and
 * offers to upload again, the take stays local and not uploaded, and no work is made.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class CloudUploadRefusedTest {
	private AppHost host;

	@Before
	public void setUp() {
		StandIns.start();
		Backend.state().configure.addProperty("song_upload_type", 1);
		host = new AppHost();
		host.micFrom(SingRecordTest.VOICE);
	}

	@Test
	public void aRefusedUploadTokenShowsTheFailureAndKeepsTheTake() throws Exception {
		SingSteps.singSong(host, 6);
		assertTrue(host.waitFor(() -> host.top() instanceof PlaybackActivity, 120000));
		host.tap("kmusic_activity_publish_tv");
		assertTrue(host.waitFor(() -> host.top() instanceof UploadMVFileActivity, 60000));
		// Alice's login ends on the server meanwhile: the storage's token request is refused
		Backend.state().closeSession(Backend.state().account(100001));
		int works = Backend.state().seed.getAsJsonArray("works").size();
		shadowOf(host.top()).clickMenuItem(R.id.share_id);
		assertTrue(host.waitFor(() -> host.find("re_upload_rl").getVisibility() == View.VISIBLE, 30000));
		Toast toast = ShadowToast.getLatestToast();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.upload_fail_title) + "(10001)", ((TextView) toast.getView().findViewById(R.id.toast_layout_title)).getText().toString());
		assertEquals(MySong.UNUPLOAD, MySongStore.getInstance(RuntimeEnvironment.getApplication()).getAllSongs().get(0).isUpLoad);
		assertEquals(works, Backend.state().seed.getAsJsonArray("works").size());
		assertTrue(Backend.requests().stream().noneMatch(q -> q.contains("action=MultiUploadInit")));
	}
}
