package com.quavovo.hsing.game;

import static com.quavovo.hsing.AppHost.texts;
import static com.quavovo.hsing.game.SpySteps.countOf;
import static com.quavovo.hsing.game.SpySteps.last;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.cwj.hsing.R;
import com.quavovo.hsing.AppHost;
import com.quavovo.hsing.StandIns;
import com.quavovo.hsing.activity.GRoomWrapperActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import JNI.pack.GRoomJNI;
import JNI.pack.GameServer;
import standin.Backend;
import standin.SpyRoutes;

/**
 * The rules the game rests on, with Chen in the app: too little gold to get ready opens the
 * exchange, too few coins is refused with the app's own message; a player without gold gets the
 * free gold once; a tied vote makes the tied players speak again while the others vote between
 * them, a second tie starts the round again with nobody out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class SpyRulesTest {
	static final int BOB = 100002, CHEN = 100003, DEWI = 100004, LAN = 100005;
	private AppHost host;

	@Before
	public void setUp() {
		StandIns.start();
		host = new AppHost();
	}

	@Test
	public void goldCoinsAndTies() {
		SpyRoutes.Store st = SpyRoutes.store();
		st.gold.put(CHEN, 5);
		st.gifted.add(CHEN);
		host.logIn("933111222", "chen2024");
		for (int uid : new int[]{BOB, DEWI, LAN}) GameServer.joinAs(uid, 0);
		assertTrue(GameServer.readyAs(LAN));
		// Lan had no gold: the free gold, once, shown to her library with the ready answer.
		assertEquals(50, last(LAN, 713).getAsJsonObject("propers").get("gifted").getAsInt());
		assertEquals(50, st.gold(LAN));

		// Chen enters; getting ready fails for gold, so the exchange opens; 0 coins buy nothing.
		host.tapText("Live");
		host.idle(1500);
		host.tapText("Who is spy");
		assertTrue(host.waitFor(() -> host.top() instanceof GRoomWrapperActivity && SpySteps.view(host, R.id.coin_num) != null && SpySteps.text(host, R.id.coin_num).equals("Coin 0"), 10000));
		assertFalse(GameServer.received(BOB).stream().anyMatch(o -> o.get("method").getAsInt() == 639 && o.get("opcode").getAsInt() == CHEN));
		assertTrue(host.waitFor(() -> ((ViewGroup) SpySteps.view(host, R.id.recycler_view)).getChildCount() == 3, 5000));
		((ViewGroup) SpySteps.view(host, R.id.recycler_view)).getChildAt(0).findViewById(R.id.ingot_rl).performClick();
		host.idle(0);
		assertTrue(texts(host.screen()).contains("Exchange ignot fail"));
		assertEquals(0, Backend.state().account(CHEN).coin);
		assertEquals(5, st.gold(CHEN));
		host.tapText("Giveup");
		host.back();

		// With gold Chen gets ready with the box; with all four ready the game starts.
		st.gold.put(CHEN, 100);
		assertTrue(GameServer.readyAs(BOB));
		assertTrue(GameServer.readyAs(DEWI));
		host.tap("spy_ready");
		assertTrue(host.waitFor(() -> GameServer.wordOf(CHEN) != null, 5000));
		assertEquals(80, st.gold(CHEN));
		speakAll();

		// 2 against 2: the tied players speak again and only the others vote, between them.
		SpySteps.tapVote(host, BOB);
		assertTrue(GameServer.voteAs(DEWI, LAN));
		assertTrue(GameServer.voteAs(BOB, LAN));
		assertFalse(GameServer.voteAs(BOB, DEWI));
		assertTrue(GameServer.voteAs(LAN, BOB));
		assertTrue(host.waitFor(() -> last(DEWI, 718) != null, 5000));
		assertEquals(3, last(DEWI, 718).get("result").getAsInt());
		assertEquals("[" + BOB + "," + LAN + "]", last(DEWI, 718).get("uids").getAsString());
		assertTrue(host.waitFor(() -> SpySteps.seatOf(host, LAN).findViewById(R.id.game_seat_pk_iv).getVisibility() == View.VISIBLE, 5000));
		assertEquals(java.util.Arrays.asList(BOB, LAN), speakAll());
		assertFalse(GameServer.voteAs(BOB, LAN));
		assertFalse(GameServer.voteAs(DEWI, CHEN));
		// A second tie: everyone speaks again, nobody is out.
		SpySteps.tapVote(host, BOB);
		assertTrue(GameServer.voteAs(DEWI, LAN));
		assertTrue(host.waitFor(() -> countOf(DEWI, 718) == 2, 5000));
		assertEquals(2, last(DEWI, 718).get("result").getAsInt());
		assertTrue(host.waitFor(() -> GameServer.speakerOf(CHEN) != 0, 5000));
		assertFalse(GRoomJNI.fetchGRoomUserInfo(BOB).isOut() || GRoomJNI.fetchGRoomUserInfo(LAN).isOut());
	}

	/** Speaking turns until the vote: Chen's own turn ends with the box; the speakers in order. */
	private List<Integer> speakAll() {
		List<Integer> spoke = new java.util.ArrayList<>();
		for (int i = 0; i < 8; i++) {
			host.waitFor(() -> GameServer.speakerOf(CHEN) != 0, 3000);
			int uid = GameServer.speakerOf(CHEN);
			if (uid == 0) return spoke;
			spoke.add(uid);
			if (uid == CHEN) {
				host.waitFor(() -> host.top().findViewById(R.id.spy_ready).getVisibility() == View.VISIBLE, 5000);
				host.tap("spy_ready");
			} else {
				assertTrue(GameServer.speakOverAs(uid));
			}
			host.waitFor(() -> GameServer.speakerOf(CHEN) != uid, 5000);
		}
		return spoke;
	}
}
