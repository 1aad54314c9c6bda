package com.quavovo.hsing.main;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.quavovo.hsing.AppHost;
import com.quavovo.hsing.fragment.HomeFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.Backend;
import java.util.function.BooleanSupplier;

/** The home feed lists the works of the accounts the user follows. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class HomeFeedTest {
	private final AppHost host = AppHost.withStandIns();

	/** Alice follows Bob: his public work shows, his private one and other singers' works do not. */
	@Test
	public void feedListsTheFollowedUsersPublicWorksNewestFirst() {
		host.logIn("912345678", "alice123");
		HomeFragment fragment = host.page(HomeFragment.class);
		View home = fragment.getView();
		host.waitFor(shows(home, "Blue Sky"), 5000);
		String shown = AppHost.texts(home);
		assertTrue(shown, shown.contains("Blue Sky") && shown.contains("Bob"));
		assertFalse(shown, shown.contains("Rainy Days") || shown.contains("Moonlight Serenade") || shown.contains("Cinta Pertama"));

		// Bob publishes; a pull to refresh shows his new work first.
		com.google.gson.JsonObject work = new com.google.gson.JsonObject();
		work.addProperty("id", 300100);
		work.addProperty("uid", 100002);
		work.addProperty("name", "Evening Bells");
		work.addProperty("type", 0);
		work.addProperty("minutes_ago", 1);
		Backend.state().seed.getAsJsonArray("works").add(work);
		fragment.onRefresh();
		host.waitFor(shows(home, "Evening Bells"), 5000);
		shown = AppHost.texts(home);
		assertTrue(shown, shown.indexOf("Evening Bells") >= 0 && shown.indexOf("Evening Bells") < shown.indexOf("Blue Sky"));
	}

	private static BooleanSupplier shows(final View page, final String text) {
		return new BooleanSupplier() { @Override public boolean getAsBoolean() { return AppHost.texts(page).contains(text); } };
	}
}
