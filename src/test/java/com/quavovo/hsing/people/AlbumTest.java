package com.quavovo.hsing.people;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quavovo.hsing.AppHost;
import com.quavovo.hsing.activity.AlbumDetailActivity;
import com.quavovo.hsing.activity.AlbumGridActivity;
import com.quavovo.hsing.fragment.MeFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.function.BooleanSupplier;

/**
 * J14, the own album (Me > Album): a photo from the camera is uploaded, listed and opened full
 * screen; in edit mode it is picked and deleted, from the backend and the grid.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class AlbumTest {

	@Test
	public void theOwnAlbumAddsAndDeletesAPhoto() {
		AppHost host = AppHost.withStandIns();
		host.logIn("912345678", "alice123");
		People.tapTab(host, MeFragment.class);
		host.tap("fragment_me_album_ll");
		assertEquals(AlbumGridActivity.class, host.top().getClass());
		host.tap("activity_album_grid_btn");
		host.tapText("Photograph");
		assertTrue(host.waitShown("grid_item_album_photo_iv", 5000));

		// Outside edit mode the photo opens full screen.
		host.tap("grid_item_album_layout");
		assertEquals(AlbumDetailActivity.class, host.top().getClass());
		assertTrue(host.waitText("1/1", 5000) && host.waitShown("imageView", 5000));
		host.back();

		host.tap("done_menu_id");
		host.tap("grid_item_album_layout");
		host.tap("activity_album_grid_btn");
		assertTrue(host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return host.top().findViewById(com.cwj.hsing.R.id.grid_item_album_photo_iv) == null; } }, 5000));
	}
}
