/*
 * Drives song search end to end through an AppHost, the way a user would: open the library, search
 * a word that matches, search one that does not, then send a song request from the empty view.
 * setUp calls StandIns.start before it builds the host. The test checks what is on the screen
 * through SongSteps and polls with time limits. The last check searches the backend's recorded
 * requests for the typed singer and song.
 */
package com.quavovo.hsing.songs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.quavovo.hsing.AppHost;
import com.quavovo.hsing.StandIns;
import com.quavovo.hsing.activity.FeedbackMusicActivity;
import com.quavovo.hsing.ui.recorded.SearchActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.Backend;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * J7: from the song library's search box, a word lists the songs it matches; no match shows the
 * empty view, from which the user requests the song.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class SongSearchTest {
	private AppHost host;

	@Before
	public void setUp() {
		StandIns.start();
		host = new AppHost();
	}

	@Test
	public void aWordListsItsSongsAndNoMatchShowsTheEmptyView() {
		SongSteps.openLibrary(host);
		host.tap("search_tv");
		assertTrue(host.top() instanceof SearchActivity);
		// The hot words come from the backend.
		assertTrue(SongSteps.waitText(host, "Night", 10000));

		search("love");
		assertTrue(SongSteps.waitText(host, "Little Love Song", 10000));
		// The match must filter the list, so a song without the word must not appear.
		assertFalse(SongSteps.texts(host).contains("Blue Sky"));
		assertEquals(View.GONE, host.find("no_data_rl").getVisibility());

		search("zzz");
		// Polls for up to 10000 ms, because the empty view may not be visible yet when the tap
		// returns.
		assertTrue(host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return host.find("no_data_rl").getVisibility() == View.VISIBLE; } }, 10000));
		assertTrue(SongSteps.texts(host).contains("No song matches your search"));
		assertFalse(SongSteps.texts(host).contains("Little Love Song"));

		// From the empty view the user asks for the song.
		host.tap("feedback_action_btn");
		assertTrue(host.top() instanceof FeedbackMusicActivity);
		host.type("feedback_music_songer_et", "Lady Gaga");
		host.type("feedback_music_song_et", "Shallow");
		host.tapText("Send");
		// Sending the request returns the user to the search screen.
		assertTrue(host.waitTop(SearchActivity.class, 10000));
		// The escaped quotes require the exact JSON key and value pairs, so a partial match does
		// not pass.
		assertTrue(Backend.requests().stream().anyMatch(new Predicate<String>() {
			@Override
			public boolean test(String q) {
				return q.contains("action=Feedback") && q.contains("type=6")
					&& q.contains("\"singerName\":\"Lady Gaga\"") && q.contains("\"musicName\":\"Shallow\"");
			}
		}));
	}

	private void search(String word) {
		// Typing alone does not search; tapping the Search button starts it.
		host.type("editText", word);
		host.tapText("Search");
	}
}
