/*
 * Covers the recommendation tab's "Activity" entry. Each test starts on alice's main screen with
 * that tab shown, opens the activity list, and reads every row through Promo.texts, which scrolls
 * the list. One test taps a row, loads its web page and polls the backend's click count; the other
 * reopens the list after Backend.stop().
 */
package com.quavovo.hsing.promo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.quavovo.hsing.AppHost;
import com.quavovo.hsing.StandIns;
import com.quavovo.hsing.activity.ActivityActivity;
import com.quavovo.hsing.activity.ActivityWebActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import standin.Backend;
import java.util.function.BooleanSupplier;

/** The activity list (the recommendations' "Activity" entry) and the activity pages it opens. */
@RunWith(RobolectricTestRunner.class)
public class ActivitiesTest {
	private AppHost host;

	@Before
	public void setUp() {
		StandIns.start();
		host = new AppHost();
		Promo.enterMain(host);
		Promo.showTab(host, Promo.TAB_RECOMMEND);
		// The result is not asserted here; if the entry never shows, tap(null) does nothing and
		// openList fails on the screen class instead.
		host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return AppHost.findText(host.find("fragment_new_recommend_recycler_view"), "Activity") != null; } }, 15000);
	}

	@After
	public void tearDown() {
		host.closeAll();
	}

	@Test
	public void theListOpensAnActivityPage() throws Exception {
		openList();
		List<String> texts = Promo.texts(host, host.find("activity_activity_lv"));
		assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Summer Duet Contest", "Song Library Week",
				"Spring Charity Night", "Ongoing", "End")));
		// an activity shown only as a banner of another page is not listed
		assertFalse(texts.contains("Rank Challenge"));
		tapText("Spring Charity Night");
		assertEquals(ActivityWebActivity.class, host.top().getClass());
		String page = Promo.loadPage(host);
		assertTrue(page, page.contains("<h1>Spring Charity Night</h1>") && page.contains("Ended"));
		// The click is counted on seed entry 503 of "activities" and can land after the page
		// opens, so it is polled rather than read once.
		assertTrue(host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return Promo.count("activities", 503, "clicks") == 1; } }, 15000));
	}

	@Test
	public void theLastListStaysWhenTheBackendCannotBeReached() {
		openList();
		host.back();
		Backend.stop();
		openList();
		List<String> texts = Promo.texts(host, host.find("activity_activity_lv"));
		assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Summer Duet Contest", "Spring Charity Night")));
	}

	private void openList() {
		tap(AppHost.findText(host.find("fragment_new_recommend_recycler_view"), "Activity"));
		assertEquals(ActivityActivity.class, host.top().getClass());
		// Its result is unchecked, so a list that never loads shows up as failed content
		// assertions in the caller.
		host.waitText("Summer Duet Contest", 15000);
	}

	private void tapText(String text) {
		tap(AppHost.findText(host.screen(), text));
	}

	/** Taps the list row or the cell the view is in, as a finger on it does. */
	private void tap(View view) {
		// For a title text in a row, the text has no listener and its parent is the row, so the
		// loop climbs to the row; the row's parent is the ListView, so it fires an item click at
		// the row's position.
		for (View v = view; v != null; v = (View) v.getParent()) {
			if (v.getParent() instanceof ListView) {
				ListView list = (ListView) v.getParent();
				int position = list.getPositionForView(v);
				list.performItemClick(v, position, list.getItemIdAtPosition(position));
				break;
			}
			// The ListView test runs first, so a row sitting directly in the list gets an item
			// click even if it has its own listener; a clickable view deeper in the row is clicked
			// itself.
			if (v.hasOnClickListeners()) {
				v.performClick();
				break;
			}
		}
		host.idle(0);
	}
}
