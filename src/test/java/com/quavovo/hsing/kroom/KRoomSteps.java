package com.quavovo.hsing.kroom;

import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.cwj.hsing.R;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.quavovo.hsing.AppHost;
import com.quavovo.hsing.activity.KRoomWrapperActivity;
import com.quavovo.hsing.fragment.LiveFragment;

import java.util.function.BooleanSupplier;

import standin.Backend;
import standin.State;

/** The user's part in the K room tests: log in, open the Live tab, read what a screen shows. */
final class KRoomSteps {
	private KRoomSteps() {}

	/** Logs in from the start and opens the Live tab (K rooms). */
	static void openLive(AppHost host, String phone, String password) {
		host.logIn(phone, password);
		host.tapTab(LiveFragment.class);
		host.waitText("Rock Night", 5000);
	}

	/** Logs in as Alice and enters the room of that name from the Live tab; returns the room's screen. */
	static View enterRoom(AppHost host, String name) {
		openLive(host, "912345678", "alice123");
		host.tapText(name);
		assertTrue(host.waitTop(KRoomWrapperActivity.class, 5000));
		return host.top().getWindow().getDecorView();
	}

	/** The backend's K room by id (the state the room stand-in keeps). */
	static JsonObject room(int rid) {
		for (JsonElement e : State.array(Backend.state().seed, "rooms")) {
			if (e.getAsJsonObject().get("rid").getAsInt() == rid) return e.getAsJsonObject();
		}
		return null;
	}

	/** Waits until the room's user list holds the name (a line of it, ending in a new line), or until it no longer does. */
	static boolean waitUser(AppHost host, View room, String name, boolean in) {
		return host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return users(room).contains(name) == in; } }, 5000);
	}

	/** The names the room's user list holds, one per line, also those scrolled out of sight. */
	static String users(View room) {
		RecyclerView list = (RecyclerView) room.findViewById(R.id.right_menu_listview);
		RecyclerView.Adapter adapter = list.getAdapter();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < adapter.getItemCount(); i++) {
			RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
			adapter.bindViewHolder(holder, i);
			sb.append(AppHost.texts(holder.itemView));
		}
		return sb.toString();
	}
}
