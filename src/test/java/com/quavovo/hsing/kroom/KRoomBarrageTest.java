package com.quavovo.hsing.kroom;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.cwj.hsing.R;
import com.quavovo.hsing.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import JNI.pack.RoomServer;
import standin.Backend;
import com.google.gson.JsonObject;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * A barrage in a K room: paid with coins, it flies over the room and reaches Bob as a barrage; without
 * the coins the app shows its charge tip and sends nothing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class KRoomBarrageTest {
	private static final int ALICE = 100001;
	private static final int BOB = 100002;
	private static final int ROCK_NIGHT = 400002;
	private final AppHost host = AppHost.withStandIns();

	@Test
	public void aPaidBarrageFliesOverTheRoom() {
		View room = KRoomSteps.enterRoom(host, "Rock Night");
		RoomServer.joinAs(BOB, ROCK_NIGHT, "");

		// what flies over the room (each barrage is on screen while it crosses it)
		ViewGroup barrage = (ViewGroup) room.findViewById(R.id.kroom_barrage_view);
		StringBuilder flown = new StringBuilder();
		barrage.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
			@Override
			public void onChildViewAdded(View parent, View child) {
				flown.append(AppHost.texts(child));
			}

			@Override
			public void onChildViewRemoved(View parent, View child) {
			}
		});
		host.tap("chat_bottombar_input");
		host.tap("chat_bottombar_tanmu_cb");
		host.type("edit_item_input", "hello all");
		host.tap("chat_bottombar_action");
		assertTrue(host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return flown.toString().contains("Alice\n：hello all"); } }, 5000));
		assertTrue(host.waitFor(new BooleanSupplier() {
			@Override
			public boolean getAsBoolean() {
				return RoomServer.received(BOB).stream().anyMatch(new Predicate<JsonObject>() {
					@Override
					public boolean test(JsonObject l) {
						return l.get("method").getAsInt() == 605
							&& l.get("msg").getAsString().equals("hello all") && l.has("propers") && l.getAsJsonObject("propers").has("barrage");
					}
				});
			}
		}, 5000));

		// no coins left for the next one: the charge tip, nothing sent
		Backend.state().account(ALICE).coin = 5;
		host.tap("chat_bottombar_tanmu_cb");
		host.type("edit_item_input", "again");
		host.tap("chat_bottombar_action");
		assertTrue(host.waitText("Danmu money tip", 3000));
		assertFalse(RoomServer.received(BOB).stream().anyMatch(new Predicate<JsonObject>() { @Override public boolean test(JsonObject l) { return l.has("msg") && l.get("msg").getAsString().equals("again"); } }));
	}
}
