package com.quavovo.hsing.songs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quavovo.hsing.AppHost;
import com.quavovo.hsing.StandIns;
import com.quavovo.hsing.activity.LyricMarkActivity;
import com.quavovo.hsing.ui.recorded.KMusicActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.Backend;

/**
 * The VIP-song check: a VIP song offers the ways to get it instead of the sing screen; with no song
 * ticket the ticket choice asks to join VIP; coins buy it on the server, and then it opens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class VipSongTest {
	@Test
	public void aVipSongIsSungOnlyAfterBuyingIt() {
		StandIns.start();
		AppHost host = new AppHost();
		SongSteps.openLibrary(host);
		// Night Train (VIP, 10 coins) is last in the hot list.
		host.tap("song_state_bt", 5);
		assertTrue(SongSteps.waitText(host, "Buy the accompaniment with coins", 10000));
		assertFalse(host.top() instanceof KMusicActivity || host.top() instanceof LyricMarkActivity);

		host.tapText("Use a song ticket");
		assertTrue(SongSteps.texts(host).contains("You have no song tickets"));
		host.tapText("Cancel");
		assertFalse(SongSteps.store().hasBought(100001, 5005));

		host.tap("song_state_bt", 5);
		assertTrue(SongSteps.waitText(host, "Buy the accompaniment with coins", 10000));
		host.tapText("Buy the accompaniment with coins");
		host.tapText("Confirm");
		assertTrue(host.waitTop(LyricMarkActivity.class, 10000));
		assertEquals(490, Backend.state().account(100001).coin);
	}
}
