package com.quavovo.hsing.rank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.widget.RatingBar;

import com.quavovo.hsing.AppHost;
import com.quavovo.hsing.StandIns;
import com.quavovo.hsing.activity.BaseWebViewActivity;
import com.quavovo.hsing.activity.GoodVoiceCompetitionActivity;
import com.quavovo.hsing.activity.GoodVoicePastRankActivity;
import com.quavovo.hsing.activity.GoodVoiceRankActivity;
import com.quavovo.hsing.activity.GoodVoiceRateActivity;
import com.quavovo.hsing.activity.notify.NotifyActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The good-voice competition (J26), from the recommendation tab's entry: the current game and its
 * ranking, entering a work, and rating another work.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class GoodVoiceTest {
	private AppHost host;

	@Before
	public void setUp() {
		StandIns.start();
		host = new AppHost();
	}

	@Test
	public void joinRateAndRankInTheCurrentCompetition() {
		host.logIn("912345678", "alice123");
		host.tapText("Recommend");
		// The entry's title is the current game's state.
		assertTrue(host.waitText("Judging", 8000));
		host.tapText("Judging");
		assertEquals(GoodVoicePastRankActivity.class, host.top().getClass());
		assertTrue(host.waitText("Voice of Spring", 8000) && host.waitText("Winter 2026", 8000));
		// The current game opens its detail page.
		host.tap("curr_competition_rl");
		assertEquals(BaseWebViewActivity.class, host.top().getClass());
		String page = host.top().getIntent().getStringExtra("base_webview_url");
		assertTrue(page, page.endsWith("/html/goodvoice/index.html?game_id=7002"));
		host.back();

		// The current game's ranking, opened by name as a push or link opens it: works by the sum of
		// their stars.
		String link = "{\"controller\":\"" + GoodVoiceRankActivity.class.getName() + "\",\"property\":{\"extra_game_id\":\"7002\"}}";
		host.start(new Intent(Intent.ACTION_VIEW, Uri.parse("hsing://notify/" + Uri.encode(link))).setClass(RuntimeEnvironment.getApplication(), NotifyActivity.class));
		host.idle(500);
		assertEquals(GoodVoiceRankActivity.class, host.top().getClass());
		assertTrue(host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return texts("list_item_good_voice_rank_song_tv").equals(Arrays.asList("Cinta Pertama", "Blue Sky", "Autumn Leaves")); } }, 8000));
		assertEquals(Arrays.asList("8", "4", "0"), texts("list_item_good_voice_rank_value_tv"));

		// Enter a work: it moves to the entered list and my rank shows it.
		host.tap("bottom_layout_gift_count_dct");
		assertEquals(GoodVoiceCompetitionActivity.class, host.top().getClass());
		assertTrue(host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return texts("list_item_good_voice_competition_song_tv").equals(Arrays.asList("Moonlight Serenade", "Little Love Song")); } }, 8000));
		assertEquals(Arrays.asList("Player not exists"), texts("activity_good_voice_competition_rank_value"));
		host.tap("list_item_good_voice_competition_btn", 1);
		assertTrue(host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return texts("activity_good_voice_competition_rank_value").equals(Arrays.asList("4")); } }, 8000));
		assertEquals(Arrays.asList("0"), texts("activity_good_voice_competition_rate_value"));
		assertEquals("Moonlight Serenade", texts("list_item_good_voice_competition_applyed_song_tv").get(0));

		// Be a judge: the least rated work of another singer plays; the stars unlock after 10 s.
		host.tap("activity_good_voice_competition_judge");
		assertEquals(GoodVoiceRateActivity.class, host.top().getClass());
		assertTrue(host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return texts("activity_good_voice_rate_song_tv").equals(Arrays.asList("Autumn Leaves")); } }, 8000));
		RatingBar stars = (RatingBar) host.find("activity_good_voice_rate_ratingbar");
		assertTrue(host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return !stars.isIndicator(); } }, 20000));
		host.touch("activity_good_voice_rate_ratingbar");
		assertTrue(host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return texts("activity_good_voice_rate_rank_tv").equals(Arrays.asList("3/4")); } }, 5000));
		assertEquals(Arrays.asList("3"), texts("activity_good_voice_rate_score_tv"));
	}

	private List<String> texts(String idName) {
		return RankSteps.texts(host, host.screen(), idName);
	}
}
