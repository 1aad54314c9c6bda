package com.quavovo.hsing.promo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cwj.hsing.R;
import com.quavovo.hsing.AppHost;
import com.quavovo.hsing.StandIns;
import com.quavovo.hsing.activity.RecomModuleActivity;
import com.quavovo.hsing.utils.AppPrefs;
import com.quavovo.hsing.utils.FileCacheStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import standin.Backend;
import java.util.function.BooleanSupplier;

/** The main screen's recommendation tab shows the modules the backend recommends. */
@RunWith(RobolectricTestRunner.class)
public class RecommendationsTest {
	private AppHost host;

	@Before
	public void setUp() {
		StandIns.start();
		host = new AppHost();
		// as on a fresh install, nothing kept yet (the app's preferences outlive a test here)
		FileCacheStore.clearCacheFlag("recommend_module_json");
		// The flag is read with true as the fallback, so the wait ends only once it reads false;
		// the result is not asserted, so a slow clear costs time instead of failing.
		host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return !AppPrefs.getInstance().getBoolean("cache_recommend_module_json", true); } }, 5000);
		Promo.enterMain(host);
		Promo.showTab(host, Promo.TAB_RECOMMEND);
		waitForModules();
	}

	@After
	public void tearDown() {
		host.closeAll();
	}

	@Test
	public void theTabShowsTheRecommendedModulesWithTheirWorks() {
		List<String> texts = Promo.texts(host, host.find("fragment_new_recommend_recycler_view"));
		assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Hot works", "Chorus", "MV",
				"Moonlight Serenade", "Blue Sky", "Little Love Song", "Night Train")));
		// private works are not recommended, and a module left without works is not shown
		assertFalse(texts.contains("Rainy Days"));
		assertFalse(texts.contains("Newcomers"));
	}

	@Test
	public void moreOpensTheModulePageWithAllItsWorks() {
		RecyclerView list = (RecyclerView) host.find("fragment_new_recommend_recycler_view");
		// The title may be off screen, so the list is scrolled to it first. More is looked up in
		// the title's own parent, so the button belongs to that module's row.
		View name = scrollTo(list, "Hot works");
		((ViewGroup) name.getParent()).findViewById(R.id.recom_module_more_tv).performClick();
		assertTrue(host.waitTop(RecomModuleActivity.class, 5000));
		assertEquals("Hot works", ((TextView) host.find("toolbar_title")).getText().toString());
		assertTrue(host.waitText("Moonlight Serenade", 15000));
		// Promo.texts scrolls this list through, so works below the first screen are read too.
		List<String> texts = Promo.texts(host, host.find("fragment_recommend_recycler_view"));
		assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Moonlight Serenade", "Blue Sky",
				"Cinta Pertama", "Autumn Leaves")));
	}

	@Test
	public void theLastModulesStayWhenTheBackendCannotBeReached() {
		// the app keeps the modules the backend sent
		assertTrue("modules shown but not kept",
				host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return !FileCacheStore.readCache("recommend_module_json").isEmpty(); } }, 15000));
		// The backend is stopped only after the kept copy exists. If it were stopped sooner, the
		// restart would have nothing to show.
		Backend.stop();
		Promo.restart(host);
		// Unlike enterMain, restart does not skip the splash ad, so it is skipped here before the
		// tab is tapped.
		Promo.skipAd(host);
		Promo.showTab(host, Promo.TAB_RECOMMEND);
		waitForModules();
		List<String> texts = Promo.texts(host, host.find("fragment_new_recommend_recycler_view"));
		assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Hot works", "Moonlight Serenade")));
	}

	/** The list holds the banner row, the entry icons and at least three modules. */
	private void waitForModules() {
		assertTrue(host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return ((RecyclerView) host.find("fragment_new_recommend_recycler_view")).getAdapter().getItemCount() >= 5; } }, 15000));
	}

	private View scrollTo(RecyclerView list, String text) {
		// Steps one position at a time, with 20 ms for the row scrolled in to be bound. The search
		// covers every laid-out row, so a match may sit near position i, not at it. A list of n
		// rows is tried at most n times before the AssertionError.
		for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
			list.scrollToPosition(i);
			host.idle(20);
			View v = AppHost.findText(list, text);
			if (v != null) return v;
		}
		throw new AssertionError("no \"" + text + "\" in the list");
	}
}
