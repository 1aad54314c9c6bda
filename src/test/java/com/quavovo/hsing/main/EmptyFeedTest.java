package com.quavovo.hsing.main;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.quavovo.hsing.AppHost;
import com.quavovo.hsing.fragment.HomeFragment;
import com.quavovo.hsing.views.NoDataView2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.Backend;
import java.util.function.BooleanSupplier;

/** The home feed of a user who follows nobody. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class EmptyFeedTest {
	private final AppHost host = AppHost.withStandIns();

	@Test
	public void followingNobodyShowsTheEmptyView() {
		// This runs before logIn, so the feed's first load already sees the unfollow.
		Backend.state().unfollow(100001, 100002);
		host.logIn("912345678", "alice123");
		View home = host.page(HomeFragment.class).getView();
		NoDataView2 empty = (NoDataView2) home.findViewById(com.cwj.hsing.R.id.nodata_view);
		assertTrue(host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return empty.getVisibility() == View.VISIBLE; } }, 5000));
		assertFalse(AppHost.texts(home).contains("Blue Sky"));
	}

}
