package com.quavovo.hsing.main;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.cwj.hsing.R;
import com.quavovo.hsing.AppHost;
import com.quavovo.hsing.StandIns;
import com.quavovo.hsing.activity.MainActivity;
import com.quavovo.hsing.fragment.HomeFragment;
import com.quavovo.hsing.fragment.MeFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

/** tab_discover (a work just published, with extra_is_mv and extra_share_users): the home tab opens with its upload bar. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class PublishedWorkTest {
	private AppHost host;

	@Before
	public void setUp() {
		StandIns.start();
		host = new AppHost();
	}

	@Test
	public void homeTabOpensWithTheUploadBar() {
		host.logIn("912345678", "alice123");
		MainSteps.tapTab(host, MainSteps.tabOf(host, MeFragment.class));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
		intent.putExtra("tab_discover", true);
		intent.putExtra("extra_is_mv", false);
		intent.putExtra("extra_share_users", new ArrayList<>());
		host.start(intent);
		host.idle(1000);
		ViewPager pager = (ViewPager) host.top().findViewById(R.id.main_view_pager);
		assertEquals(MainSteps.tabOf(host, HomeFragment.class), pager.getCurrentItem());
		assertEquals(View.VISIBLE, host.find("chorus_upload_rl").getVisibility());
	}
}
