/*
 * Checks where the banners over the recommendation tab lead. setUp keeps the banner pager once it
 * has an adapter. Each test then picks a banner without scrolling, touches the pager, and checks
 * the screen that opens, its URL and title, or the backend's click count for that banner's seed
 * entry.
 */
package com.quavovo.hsing.promo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.cwj.hsing.R;

import com.quavovo.hsing.AppHost;
import com.quavovo.hsing.StandIns;
import com.quavovo.hsing.activity.ActivityWebActivity;
import com.quavovo.hsing.activity.HotMusicActivity;
import com.quavovo.hsing.activity.MainActivity;
import com.quavovo.hsing.fragment.WebFragment;
import com.quavovo.hsing.views.AutoScrollViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.function.BooleanSupplier;

/** The banners over the recommendations open their targets: a web page or a screen of the app. */
@RunWith(RobolectricTestRunner.class)
public class BannersTest {
	private AppHost host;
	private AutoScrollViewPager banners;

	@Before
	public void setUp() {
		StandIns.start();
		host = new AppHost();
		Promo.enterMain(host);
		Promo.showTab(host, Promo.TAB_RECOMMEND);
		View page = host.find("fragment_new_recommend_recycler_view");
		// The pager lives in a row of the recommendations list that can be bound late, so the
		// lookup is repeated; the null check keeps the cast and getAdapter() from throwing
		// meanwhile.
		host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return page.findViewById(R.id.ads_viewpager) != null && ((AutoScrollViewPager) page.findViewById(R.id.ads_viewpager)).getAdapter() != null; } }, 15000);
		banners = page.findViewById(R.id.ads_viewpager);
	}

	@After
	public void tearDown() {
		host.closeAll();
	}

	@Test
	public void aBannerOpensItsActivityPage() throws Exception {
		// false jumps straight to the page without a smooth scroll, so the touch lands on that
		// banner at once.
		banners.setCurrentItem(0, false);
		host.touch(banners);
		assertEquals(ActivityWebActivity.class, host.top().getClass());
		assertEquals("Summer Duet Contest", ((TextView) host.find("toolbar_title")).getText().toString());
		assertTrue(Promo.pageUrl(host), Promo.pageUrl(host).endsWith("/html/activity/index.html?aid=501"));
		// loadPage fetches the page and replays onPageStarted and onPageFinished on the screen's
		// own client.
		String page = Promo.loadPage(host);
		assertEquals(View.GONE, host.find("loading_text").getVisibility());
		// the screen calls the page's reLoad() when it shows
		assertEquals("javascript:reLoad()", Promo.loadedUrl(host));
		// Entry 501 matches the URL's aid; the count is polled because it can arrive after the
		// screen opens.
		assertTrue(host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return Promo.count("activities", 501, "clicks") == 1; } }, 15000));
	}

	@Test
	public void aBannerWithAnAppLinkOpensThatScreenInstead() {
		// swiped to the second banner
		banners.setCurrentItem(1, false);
		host.touch(banners);
		assertEquals(HotMusicActivity.class, host.top().getClass());
		assertTrue(host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return Promo.count("activities", 502, "clicks") == 1; } }, 15000));
	}

	@Test
	public void thePageClosesItselfThroughTheBridge() throws Exception {
		banners.setCurrentItem(0, false);
		host.touch(banners);
		Promo.loadPage(host);
		WebFragment.JsBridge bridge = (WebFragment.JsBridge) Promo.bridge(host);
		// closeWeb is called on the object registered as JSInterface, as the page's script would
		// call it; idle(0) lets the close run before the top screen is checked.
		bridge.closeWeb();
		host.idle(0);
		assertEquals(MainActivity.class, host.top().getClass());
	}
}
