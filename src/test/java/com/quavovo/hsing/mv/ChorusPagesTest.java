package com.quavovo.hsing.mv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.quavovo.hsing.AppHost;
import com.quavovo.hsing.StandIns;
import com.quavovo.hsing.activity.LaunchChorusActivity;
import com.quavovo.hsing.activity.PersonWithChorusActivity;
import com.quavovo.hsing.activity.UserSpaceActivity;
import com.quavovo.hsing.fragment.MeFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.function.BooleanSupplier;

/**
 * J11: the launcher's chorus pages: the count on his page, the list, its joiners, and deleting it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class ChorusPagesTest {
	private AppHost host;

	@Before
	public void setUp() {
		StandIns.start();
		host = new AppHost();
	}

	@Test
	public void launchedChorusListJoinersAndDelete() {
		host.logIn("987654321", "bob12345");
		host.tapTab(MeFragment.class);
		host.tap("fragment_me_info");
		assertTrue(host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return host.top() instanceof UserSpaceActivity && "1".equals(host.text("launch_chorus_count")); } }, 8000));

		host.tap("launch_chorus_layout");
		assertTrue(host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return host.top() instanceof LaunchChorusActivity && shows("song_friends_item_chorus_count"); } }, 8000));
		assertEquals("Little Love Song", host.text("song_friends_item_song_name"));
		assertEquals("1 joined", host.text("song_friends_item_chorus_count"));

		// his own chorus: its button opens the works that joined it
		host.tap("song_friends_item_join_chorus");
		assertTrue(host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return host.top() instanceof PersonWithChorusActivity && shows("nick"); } }, 8000));
		assertEquals("Chen", host.text("nick"));
		assertEquals("With Bob", host.text("song_friends_item_desc"));
		host.back();

		host.tap("song_friends_delete");
		host.tap("confirm_dialog_positive");
		assertTrue(host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return host.find("launch_no_data_view").getVisibility() == View.VISIBLE; } }, 8000));
		host.back();
		assertTrue(host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return "0".equals(host.text("launch_chorus_count")); } }, 5000));
	}

	private boolean shows(String id) {
		try {
			return host.find(id).isShown();
		} catch (IllegalStateException e) {
			return false;
		}
	}

}
