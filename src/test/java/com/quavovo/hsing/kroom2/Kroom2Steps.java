package com.quavovo.hsing.kroom2;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.cwj.hsing.R;
import com.quavovo.hsing.AppHost;
import com.quavovo.hsing.activity.KRoomWrapperActivity;
import com.quavovo.hsing.fragment.LiveFragment;

import org.robolectric.shadows.ShadowDialog;

/** The user's part in the K room play tests: log in as Alice, enter a room, read the screen. */
final class Kroom2Steps {
	private Kroom2Steps() {}

	static void enterRoom(AppHost host, String name) {
		openLive(host);
		host.waitFor(() -> texts(host.screen()).contains(name), 5000);
		host.tapText(name);
		host.waitFor(() -> host.top() instanceof KRoomWrapperActivity, 5000);
	}

	/** Logs in as Alice and opens the Live tab. */
	static void openLive(AppHost host) {
		host.logIn("912345678", "alice123");
		ViewPager pager = (ViewPager) host.top().findViewById(R.id.main_view_pager);
		FragmentStatePagerAdapter pages = (FragmentStatePagerAdapter) pager.getAdapter();
		for (int i = 0; i < pages.getCount(); i++) {
			if (pages.getItem(i) instanceof LiveFragment) {
				ViewGroup row = (ViewGroup) ((ViewGroup) host.top().findViewById(R.id.main_bottom_tab)).getChildAt(0);
				row.getChildAt(i).performClick();
			}
		}
	}

	/** The backend's K room by id (the state the room stand-ins keep). */
	static com.google.gson.JsonObject room(int rid) {
		for (com.google.gson.JsonElement e : standin.State.array(standin.Backend.state().seed, "rooms")) {
			if (e.getAsJsonObject().get("rid").getAsInt() == rid) return e.getAsJsonObject();
		}
		return null;
	}

	static String text(View root, String idName) {
		int id = root.getResources().getIdentifier(idName, "id", root.getContext().getPackageName());
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** Every visible text of the popups, the latest dialog and the top screen. */
	static String seen() {
		StringBuilder sb = new StringBuilder();
		for (View p : AppHost.popups()) sb.append(texts(p));
		if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) sb.append(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
		return sb.toString();
	}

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
}
