package com.quavovo.hsing.songs;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.quavovo.hsing.AppHost;
import com.quavovo.hsing.StandIns;
import com.quavovo.hsing.activity.MainActivity;
import com.quavovo.hsing.activity.OnlineRecordActivity;
import com.quavovo.hsing.activity.SongActivity;
import com.quavovo.hsing.activity.notify.NotifyActivity;
import com.quavovo.hsing.ui.songfriends.FriendsSongActivity;
import com.quavovo.hsing.utils.CollectSongManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.function.BooleanSupplier;

/**
 * J7: a song's page lists the works sung to it; a work is favourited and unfavourited on the
 * server, and a favourite is listed in the user's collection.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class SongFavouriteTest {
	@Test
	public void aWorkOfASongIsFavouritedThenUnfavourited() {
		StandIns.start();
		AppHost host = new AppHost();
		SongSteps.openLibrary(host);
		// The hot list is ordered by plays: Cinta Pertama first; its page lists Dewi's work.
		host.tap("item_song_adapter", 1);
		assertTrue(host.top() instanceof SongActivity);
		assertTrue(SongSteps.waitText(host, "Dewi", 10000));
		// A link opens Blue Sky's page over it (Bob's work); back, Cinta Pertama's still lists Dewi's.
		String link = "{\"controller\":\"" + SongActivity.class.getName() + "\",\"property\":{\"accompany_id\":\"5002\"}}";
		host.start(new Intent(Intent.ACTION_VIEW, Uri.parse("hsing://notify/" + Uri.encode(link))).setClass(RuntimeEnvironment.getApplication(), NotifyActivity.class));
		assertTrue(SongSteps.waitText(host, "Bob", 10000));
		host.back();
		host.idle(1000);
		String shown = SongSteps.texts(host);
		assertTrue(shown, shown.contains("Dewi") && !shown.contains("Bob"));

		host.tap("works_rank_rlayout");
		assertTrue(host.top() instanceof FriendsSongActivity);
		host.idle(1000);
		host.tap("frd_img_collect");
		assertTrue(host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return SongSteps.store().collects(100001).equals(Collections.singletonList(300004)); } }, 10000));
		assertTrue(CollectSongManager.getInstance().isCollected(300004));

		// The player drops a second button tap within a second (wall time) of the last one.
		aSecondLater(host);
		host.tap("frd_img_collect");
		assertTrue(host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return SongSteps.store().collects(100001).isEmpty(); } }, 10000));
		assertFalse(CollectSongManager.getInstance().isCollected(300004));

		// Favourited again, it is listed under Me > collection.
		aSecondLater(host);
		host.tap("frd_img_collect");
		assertTrue(host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return SongSteps.store().collects(100001).equals(Collections.singletonList(300004)); } }, 10000));
		host.back();
		host.back();
		host.back();
		assertTrue(host.top() instanceof MainActivity);
		host.tapText("Me");
		host.idle(1000);
		host.tap("fragment_me_collection_ll");
		assertTrue(host.top() instanceof OnlineRecordActivity);
		assertTrue(SongSteps.waitText(host, "Dewi", 10000));
		assertTrue(SongSteps.texts(host).contains("Cinta Pertama"));
	}

	/** The user waits a little over a second of real time. */
	private static void aSecondLater(AppHost host) {
		final long end = System.nanoTime() + 1_100_000_000L;
		host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return System.nanoTime() >= end; } }, 1100);
	}
}
