package com.quavovo.hsing.kroom;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.cwj.hsing.R;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.quavovo.hsing.AppHost;
import com.quavovo.hsing.fragment.LiveFragment;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import standin.Backend;
import standin.State;

/** The user's part in the K room tests: log in, open the Live tab, read what a screen shows. */
final class KRoomSteps {
	private KRoomSteps() {}

	/** Logs in from the start and opens the Live tab (K rooms). */
	static void openLive(AppHost host, String phone, String password) {
		host.logIn(phone, password);
		ViewPager pager = (ViewPager) host.top().findViewById(R.id.main_view_pager);
		FragmentStatePagerAdapter pages = (FragmentStatePagerAdapter) pager.getAdapter();
		for (int i = 0; i < pages.getCount(); i++) {
			if (pages.getItem(i) instanceof LiveFragment) {
				ViewGroup row = (ViewGroup) ((ViewGroup) host.top().findViewById(R.id.main_bottom_tab)).getChildAt(0);
				row.getChildAt(i).performClick();
			}
		}
		host.waitFor(() -> texts(host.screen()).contains("Rock Night"), 5000);
	}

	/** Every visible text under v, one per line. */
	static String texts(View v) {
		StringBuilder sb = new StringBuilder();
		collect(v, sb);
		return sb.toString();
	}

	private static void collect(View v, StringBuilder sb) {
		if (v == null || v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
		}
	}

	/** The backend's K room by id (the state the room stand-in keeps). */
	static JsonObject room(int rid) {
		for (JsonElement e : State.array(Backend.state().seed, "rooms")) {
			if (e.getAsJsonObject().get("rid").getAsInt() == rid) return e.getAsJsonObject();
		}
		return null;
	}

	/** The names the room's user list holds, one per line, also those scrolled out of sight. */
	static String users(View room) {
		ListView list = (ListView) room.findViewById(R.id.kroom_user_list);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) sb.append(texts(list.getAdapter().getView(i, null, list)));
		return sb.toString();
	}

	/** The texts of every toast the app has shown, one per line. */
	static String toasts() {
		StringBuilder sb = new StringBuilder();
		for (Toast t : Shadows.shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) sb.append(texts(t.getView()));
		return sb.toString();
	}

	static String nick(int uid) {
		return Backend.state().account(uid).nick;
	}
}
