package com.quavovo.hsing.game;

import static com.quavovo.hsing.game.SpySteps.last;
import static org.junit.Assert.assertTrue;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonParser;
import com.quavovo.hsing.AppHost;
import com.quavovo.hsing.activity.GRoomWrapperActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import JNI.pack.GRoomJNI;
import JNI.pack.GameServer;
import JNI.pack.ProtoServer;
import java.util.function.BooleanSupplier;

/**
 * A "who is the spy" game from the Live tab, then a chat line. The app plays Alice; Bob, Chen and Dewi are driven
 * through the game server the way their own library would (GameServer.joinAs, readyAs, ...).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class SpyGameTest {
	static final int ALICE = 100001, BOB = 100002, CHEN = 100003, DEWI = 100004, LAN = 100005;
	private final AppHost host = AppHost.withStandIns();

	@Test
	public void fourPlayGameChatAndExchange() {
		host.logIn("912345678", "alice123");
		for (int uid : new int[]{BOB, CHEN, DEWI}) GameServer.joinAs(uid, 0);
		assertTrue(GameServer.readyAs(BOB));
		assertTrue(GameServer.readyAs(CHEN));
		host.tapText("Live");
		assertTrue(host.waitText("Who is spy", 10000));
		host.tapText("Who is spy");
		// The app joins the matched room and gets ready by itself; once Dewi is ready too the game
		// starts and the words are dealt.
		assertTrue(host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return host.top() instanceof GRoomWrapperActivity && last(DEWI, 639) != null; } }, 10000));
		assertTrue(host.waitTextIn("spy_game_seat_layout", "Dewi", 5000));
		assertTrue(GameServer.readyAs(DEWI));
		assertTrue(host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return GameServer.wordOf(ALICE) != null; } }, 5000));
		String myWord = GameServer.wordOf(ALICE);
		assertTrue(host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return SpySteps.text(host, "spy_your_word").equals("Your word: " + myWord); } }, 5000));
		// A room line of a method this app does not know is passed over: the game's lines go on.
		ProtoServer.push(JsonParser.parseString("{\"callback_type\":19,\"method\":728}").getAsJsonObject());
		// Lan comes in during the game, so he watches: the audience shows him.
		GameServer.joinAs(LAN, GRoomJNI.fetchGRoomInfo().getRoomId());
		assertTrue(host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { host.tap("spy_audience"); return ((RecyclerView) host.find("dialog_spy_audience_rv")).getAdapter().getItemCount() == 1; } }, 5000));
		int spy = GameServer.spyOf(ALICE);
		List<Integer> players = Arrays.asList(ALICE, BOB, CHEN, DEWI);
		String spyWord = GameServer.wordOf(spy);

		// Round 1: all speak in seat order, then a civilian other than Alice is voted out.
		speakAll(new ArrayList<>(players));
		int victim = BOB != spy ? BOB : CHEN;
		for (int uid : players) if (uid != victim) vote(uid, victim);
		assertTrue(GameServer.voteAs(victim, 0));
		assertTrue(host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return SpySteps.seatOf(host, victim).isOut(); } }, 5000));

		// Round 2: the one voted out speaks and votes no more.
		List<Integer> alive = new ArrayList<>(players);
		alive.remove(Integer.valueOf(victim));
		speakAll(new ArrayList<>(alive));
		int winSide;
		if (spy != ALICE) {
			for (int uid : alive) if (uid != spy) vote(uid, spy);
			vote(spy, ALICE);
			winSide = 1;
		} else {
			int other = alive.get(1), third = alive.get(2);
			vote(ALICE, other);
			vote(third, other);
			vote(other, ALICE);
			winSide = 2;
		}
		int side = winSide;
		String result = (side == 1 ? "Civilians win" : "Spy wins") + " (spy word " + spyWord + ", civilian word " + GameServer.wordOf(spy == BOB ? CHEN : BOB) + ")";
		assertTrue(host.waitText(result, 5000));
		host.tapText("Ok");
		// The winners share the four stakes of 20.
		int aliceGold = side == 1 ? 100 - 20 + 80 / 3 : 100 - 20 + 80;
		assertTrue(host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return SpySteps.text(host, "spy_money").equals(String.valueOf(aliceGold)); } }, 5000));

		// A chat line shows for all.
		GameServer.sendTextAs(BOB, 0, "well played");
		assertTrue(host.waitTextIn("spy_msg", "well played", 5000));
		host.tap("chat_bottombar_input");
		host.type("edit_item_input", "thanks Bob");
		host.tap("chat_bottombar_action");
		assertTrue(host.waitTextIn("spy_msg", "thanks Bob", 5000));
		assertTrue(host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return String.valueOf(last(CHEN, 605)).contains("\"thanks Bob\""); } }, 5000));

		// Coins for ingots: 10 coins give 100 gold; both balances change.
		host.tap("spy_money");
		assertTrue(host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return SpySteps.text(host, "coin_num").equals("Coin 500"); } }, 5000));
		SpySteps.tapIngot(host);
		assertTrue(host.waitText("Confirm", 5000));
		host.tapText("Confirm");
		assertTrue(host.waitFor(new BooleanSupplier() {
			@Override
			public boolean getAsBoolean() {
				return SpySteps.text(host, "coin_num").equals("Coin 490")
					&& SpySteps.text(host, "ingot_num").equals(String.valueOf(aliceGold + 100));
			}
		}, 5000));
	}

	/** Each player in the list, in turn: Alice ends her turn with the box, the others through the server. */
	private void speakAll(List<Integer> speakers) {
		while (true) {
			int uid = waitSpeaker();
			if (uid == 0) return;
			speakers.remove(Integer.valueOf(uid));
			if (uid == ALICE) {
				assertTrue(host.waitShown("spy_ready", 5000));
				host.tap("spy_ready");
			} else {
				assertTrue(GameServer.speakOverAs(uid));
			}
			host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return GameServer.speakerOf(ALICE) != uid; } }, 5000);
			if (speakers.isEmpty()) return;
		}
	}

	private int waitSpeaker() {
		host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return GameServer.speakerOf(ALICE) != 0; } }, 3000);
		return GameServer.speakerOf(ALICE);
	}

	/** Alice taps Vote on the target's seat; the others vote through the server. */
	private void vote(int voter, int target) {
		if (voter != ALICE) {
			assertTrue(GameServer.voteAs(voter, target));
			return;
		}
		SpySteps.tapVote(host, target);
	}
}
