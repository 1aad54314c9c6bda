/*
 * Drives the rank tab as Alice. It waits for the song grid to fill, switches zone through
 * SelectZoneActivity and checks the narrowed list and title, then opens the Charm and Wealth pages
 * and reads their ranked rows. Every read goes through RankSteps, which searches the fragment tree
 * of whatever activity is on top, so each lookup sees the current screen. The checks poll with
 * waitFor because the lists fill after their screens appear.
 */
package com.quavovo.hsing.rank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.quavovo.hsing.AppHost;
import com.quavovo.hsing.StandIns;
import com.quavovo.hsing.activity.MainActivity;
import com.quavovo.hsing.activity.SelectZoneActivity;
import com.quavovo.hsing.fragment.CharmFragment;
import com.quavovo.hsing.fragment.CharmRankFragment2;
import com.quavovo.hsing.fragment.RankFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;
import androidx.fragment.app.Fragment;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * The rank tab (J25): the song chart by listens and its zone switch, the charm and wealth ranks
 * from the accounts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class RankTabTest {
	private AppHost host;

	@Before
	public void setUp() {
		StandIns.start();
		host = new AppHost();
	}

	@Test
	public void songChartZoneSwitchAndCharmAndWealthRanks() {
		host.logIn("912345678", "alice123");
		host.tapText("Rank");

		// Songs: public works by listens; the first four rows of the grid.
		Supplier<List<String>> songs = new Supplier<List<String>>() { @Override public List<String> get() { return RankSteps.texts(host, page(RankFragment.class), "grid_item_recommend_song"); } };
		// The grid fills after the tab opens, so this polls for up to 8000 ms until at least four
		// rows exist; subList(0, 4) below would throw on fewer.
		assertTrue(host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return songs.get().size() >= 4; } }, 8000));
		// Only the first four rows are pinned, in chart order; any further rows are not checked.
		assertEquals(Arrays.asList("Cinta Pertama", "Moonlight Serenade", "Blue Sky", "Little Love Song"), songs.get().subList(0, 4));

		// A zone from the picker: only the works of that zone's singers.
		host.tap("color_tv");
		// color_tv opens the zone picker as its own activity, which is checked to be on top before
		// its list is awaited.
		assertEquals(SelectZoneActivity.class, host.top().getClass());
		assertTrue(host.waitText("Indonesia", 5000));
		host.tapText("Indonesia");
		// The instanceof check comes first, so songs.get() runs only once MainActivity is back; it
		// looks for a RankFragment in the top activity. The grid must then hold the single
		// Indonesia work.
		assertTrue(host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return host.top() instanceof MainActivity && songs.get().equals(Arrays.asList("Cinta Pertama")); } }, 8000));
		// The rank page's title row names the chosen zone.
		assertEquals(Arrays.asList("Indonesia rank list"), RankSteps.texts(host, page(RankFragment.class), "include_title_tv"));

		// Charm: accounts by charm.
		host.tapText("Charm");
		// firstTap 0 selects the Charm page's day list; see period.
		CharmRankFragment2 charm = period(0);
		// Nicknames in rank order: Alice ahead of Bob.
		assertTrue(host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return rows(charm, "nick").equals(Arrays.asList("Alice", "Bob")); } }, 8000));
		// Charm values line up with the names above, highest first: 340 for Alice, 150 for Bob.
		assertEquals(Arrays.asList("340", "150"), rows(charm, "charm_rank_charm_value"));

		// Wealth: accounts by wealth.
		host.tapText("Wealth");
		// period filters on the extra_first_tap argument, so the Charm page, if still added, is
		// not returned here.
		CharmRankFragment2 wealth = period(1);
		assertTrue(host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return rows(wealth, "nick").equals(Arrays.asList("Alice", "Bob")); } }, 8000));
	}

	private <T extends Fragment> View page(Class<T> cls) {
		// The predicate accepts any instance, so the first RankFragment found in the tree is used.
		return RankSteps.fragment(host, cls, new Predicate<T>() { @Override public boolean test(T f) { return true; } }).getView();
	}

	/** The day page of the charm (firstTap 0) or wealth (1) page of the rank tab. */
	private CharmRankFragment2 period(int firstTap) {
		// The Charm and Wealth pages share the CharmFragment class and are told apart only by the
		// int argument extra_first_tap.
		CharmFragment outer = RankSteps.fragment(host, CharmFragment.class,
				new Predicate<CharmFragment>() { @Override public boolean test(CharmFragment f) { return f.getArguments().getInt("extra_first_tap") == firstTap; } });
		// The search starts at that page's child manager, so the other page's lists cannot match;
		// the "daily" type argument picks the day list.
		return RankSteps.find(outer.getChildFragmentManager(), CharmRankFragment2.class,
				new Predicate<CharmRankFragment2>() { @Override public boolean test(CharmRankFragment2 f) { return "daily".equals(f.getArguments().getString("type")); } });
	}

	private List<String> rows(CharmRankFragment2 page, String idName) {
		// Rows are read inside charm_rv only, so views with the same id elsewhere on the screen
		// are not counted.
		return RankSteps.texts(host, page.getView().findViewById(com.cwj.hsing.R.id.charm_rv), idName);
	}
}
