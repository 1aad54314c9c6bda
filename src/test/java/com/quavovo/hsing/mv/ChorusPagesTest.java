package com.quavovo.hsing.mv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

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

import standin.Backend;
import standin.State;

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
		// The count is only read once UserSpaceActivity is on top, so a "1" from an earlier screen
		// cannot pass.
		assertTrue(host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return host.top() instanceof UserSpaceActivity && "1".equals(host.text("launch_chorus_count")); } }, 8000));

		host.tap("launch_chorus_layout");
		// Waits for the item's count view to be shown, not just for the activity, so the texts
		// below are read after the list has loaded.
		assertTrue(host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return host.top() instanceof LaunchChorusActivity && shows("song_friends_item_chorus_count"); } }, 8000));
		assertEquals("Little Love Song", host.text("song_friends_item_song_name"));
		assertEquals("1 joined", host.text("song_friends_item_chorus_count"));

		// his own chorus: its button opens the works that joined it
		host.tap("song_friends_item_join_chorus");
		assertTrue(host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return host.top() instanceof PersonWithChorusActivity && shows("nick"); } }, 8000));
		assertEquals("Chen", host.text("nick"));
		assertEquals("With Bob", host.text("song_friends_item_desc"));
		// Back returns to the list, so the same item's delete button can be tapped.
		host.back();

		host.tap("song_friends_delete");
		// The delete asks for confirmation first; the positive button confirms it.
		host.tap("confirm_dialog_positive");
		assertTrue(host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return host.find("launch_no_data_view").getVisibility() == View.VISIBLE; } }, 8000));
		host.back();
		// Back on the user space, the count must refresh to "0".
		assertTrue(host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return "0".equals(host.text("launch_chorus_count")); } }, 5000));

		// he launches 20 more: the list shows a full page and asks for the next at its end, when
		// the backend can no longer be reached; the failure leaves no loading dialog over the list
		synchronized (Backend.state()) {
			for (JsonElement e : State.array(Backend.state().seed, "works")) {
				if (e.getAsJsonObject().get("id").getAsInt() != 300101) continue;
				for (int i = 1; i <= 20; i++) {
					// deepCopy keeps each clone independent. The ids run from 300901 to 300920,
					// and "deleted" is dropped so that no copy carries a deletion mark from the
					// source.
					JsonObject w = e.getAsJsonObject().deepCopy();
					w.addProperty("id", 300900 + i);
					w.remove("deleted");
					Backend.state().seed.getAsJsonArray("works").add(w);
				}
				// Only work 300101 is cloned; the loop stops once it has been found.
				break;
			}
		}
		host.tap("launch_chorus_layout");
		assertTrue(host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return host.top() instanceof LaunchChorusActivity && shows("song_friends_item_chorus_count"); } }, 8000));
		// The backend stops only after the first page is shown, so only the next-page request
		// fails.
		Backend.stop();
		RecyclerView list = (RecyclerView) host.find("launch_chorus_recycler_view");
		// Scrolling to the last item makes the list ask for the next page.
		list.scrollToPosition(list.getAdapter().getItemCount() - 1);
		assertTrue(host.waitToast("Net is invalid tip", 15000));
		// The screen on top must be the activity's own decor view, meaning no dialog window was
		// left above it.
		assertEquals(host.top().getWindow().getDecorView(), host.screen());
	}

	/**
	 * Returns false when find throws IllegalStateException, so a poll keeps waiting instead of
	 * failing at once.
	 */
	private boolean shows(String id) {
		try {
			return host.find(id).isShown();
		} catch (IllegalStateException e) {
			return false;
		}
	}

}
