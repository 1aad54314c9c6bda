package com.quavovo.hsing.promo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.quavovo.hsing.AppHost;
import com.quavovo.hsing.StandIns;
import com.quavovo.hsing.activity.AdsActivity;
import com.quavovo.hsing.activity.BaseWebViewActivity;
import com.quavovo.hsing.activity.MainActivity;
import com.quavovo.hsing.model.AdsPage;
import com.quavovo.hsing.utils.AppPrefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Backend;
import java.util.function.BooleanSupplier;

/**
 * The splash ad: a start that logs in opens the main screen with the ad the last start fetched,
 * when its time has come; the ad counts its showing and its taps.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
	private AppHost host;

	@Before
	public void setUp() {
		StandIns.start();
		// as on a fresh install: no ad fetched yet (the app's preferences outlive a test here)
		AppPrefs.getInstance().setSavedAdsInfo("");
		host = new AppHost();
		enterMainAndFetchAds(new Runnable() { @Override public void run() { Promo.enterMain(host); } });
	}

	@After
	public void tearDown() {
		host.closeAll();
	}

	@Test
	public void theAdShowsAtTheNextStart() {
		int views = Promo.count("ads", 701, "views");
		Promo.restart(host);
		assertEquals(AdsActivity.class, host.top().getClass());
		assertEquals(701, shownAd());
		host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return Promo.count("ads", 701, "views") > views; } }, 15000);
		assertEquals(views + 1, Promo.count("ads", 701, "views"));
	}

	@Test
	public void aTapOnTheAdOpensItsPageAndCountsTheTap() throws Exception {
		Promo.restart(host);
		host.tap("ads_image");
		assertEquals(BaseWebViewActivity.class, host.top().getClass());
		String page = Promo.loadPage(host);
		assertTrue(page, page.contains("<h1>New Year Gala</h1>"));
		host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return Promo.count("ads", 701, "clicks") > 0; } }, 15000);
		assertEquals(1, Promo.count("ads", 701, "clicks"));
	}

	@Test
	public void anAdWhoseTimeHasNotComeIsKeptButNotShown() {
		// the gala is moved to start in two days; the next start still shows it and fetches that
		ad(701).addProperty("starts_in_days", 2);
		enterMainAndFetchAds(new Runnable() { @Override public void run() { Promo.restart(host); } });
		Promo.skipAd(host);
		Promo.restart(host);
		assertEquals(MainActivity.class, host.top().getClass());
	}

	@Test
	public void theAdShownStaysTheOneShownWhenNewAdsArrive() {
		// a newer ad comes first in the backend's list from now on
		JsonObject newer = new JsonObject();
		newer.addProperty("id", 704);
		newer.addProperty("name", "Spring Festival");
		newer.addProperty("starts_in_days", -1);
		newer.addProperty("ends_in_days", 10);
		JsonArray ads = new JsonArray();
		ads.add(newer);
		ads.addAll(Backend.state().seed.getAsJsonArray("ads"));
		Backend.state().seed.add("ads", ads);
		enterMainAndFetchAds(new Runnable() { @Override public void run() { Promo.restart(host); } });
		Promo.skipAd(host);
		Promo.restart(host);
		assertEquals(AdsActivity.class, host.top().getClass());
		assertEquals(701, shownAd());
	}

	/** The main screen a start opens fetches the ads for the next start, which the app keeps (each fetch here brings a changed list). */
	private void enterMainAndFetchAds(Runnable start) {
		String kept = AppPrefs.getInstance().getSavedAdsInfo();
		start.run();
		assertTrue(host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return !kept.equals(AppPrefs.getInstance().getSavedAdsInfo()); } }, 15000));
	}

	private int shownAd() {
		return ((AdsPage) host.top().getIntent().getSerializableExtra("extra_ad")).id;
	}

	private static JsonObject ad(int id) {
		for (JsonElement e : Backend.state().seed.getAsJsonArray("ads")) {
			if (e.getAsJsonObject().get("id").getAsInt() == id) return e.getAsJsonObject();
		}
		throw new IllegalArgumentException("ad " + id);
	}
}
