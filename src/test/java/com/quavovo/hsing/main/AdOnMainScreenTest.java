package com.quavovo.hsing.main;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.quavovo.hsing.AppHost;
import com.quavovo.hsing.StandIns;
import com.quavovo.hsing.activity.AdsActivity;
import com.quavovo.hsing.activity.MainActivity;
import com.quavovo.hsing.model.AdsPage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** extra_is_show_ad: the ad saved at the last start that runs now shows over the main screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class AdOnMainScreenTest {
	private AppHost host;

	@Before
	public void setUp() {
		StandIns.start();
		host = new AppHost();
	}

	@Test
	public void theRunningSavedAdShows() {
		// The first main screen has no saved ads yet; it saves the list for the next one.
		MainSteps.logIn(host, "912345678", "alice123");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
		intent.putExtra("extra_is_show_ad", true);
		host.start(intent);
		host.idle(500);
		assertEquals(AdsActivity.class, host.top().getClass());
		// 701 runs now; 702 starts later; 703 is over.
		assertEquals(701, ((AdsPage) host.top().getIntent().getSerializableExtra("extra_ad")).id);
	}
}
