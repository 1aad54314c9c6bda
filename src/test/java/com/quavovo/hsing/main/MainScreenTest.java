package com.quavovo.hsing.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.quavovo.hsing.AppHost;
import com.quavovo.hsing.activity.MainActivity;
import com.quavovo.hsing.fragment.ClanFragment;
import com.quavovo.hsing.fragment.HomeFragment;
import com.quavovo.hsing.fragment.LiveFragment;
import com.quavovo.hsing.fragment.MeFragment;
import com.quavovo.hsing.fragment.MessageListFragment;
import com.quavovo.hsing.fragment.RankPagerFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import java.util.function.BooleanSupplier;

/** After logging in, the main screen shows its tabs (and the Live tab its Clan segment), each opening its first screen with the backend's data. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class MainScreenTest {
	private final AppHost host = AppHost.withStandIns();

	@Test
	public void eachTabOpensItsFirstScreen() {
		Activity main = host.logIn("912345678", "alice123");
		assertEquals(MainActivity.class, main.getClass());
		assertShows(HomeFragment.class, "Blue Sky");
		assertShows(LiveFragment.class, "Rock Night");
		host.tapText("Clan"); // the Live tab's segment
		// Clan is a segment of the Live tab, not a tab, so only its page is checked.
		assertOn(ClanFragment.class, "Dangdut Lovers");
		assertShows(RankPagerFragment.class, "Cinta Pertama");
		assertShows(MessageListFragment.class, "Duet season starts today");
		assertShows(MeFragment.class, "ID: 100001");
	}

	private void assertShows(Class<? extends Fragment> tab, String text) {
		host.tapTab(tab);
		// Lets the tab switch settle before host.page fetches the fragment's view.
		host.idle(1500);
		assertOn(tab, text);
	}

	private void assertOn(Class<? extends Fragment> tab, String text) {
		View page = host.page(tab).getView();
		// The wait's result is ignored; the assertion below checks again, so a timeout fails with
		// the page's whole text in the message.
		host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return AppHost.texts(page).contains(text); } }, 5000);
		assertTrue(tab.getSimpleName() + " shows " + text + ":\n" + AppHost.texts(page), AppHost.texts(page).contains(text));
	}
}
