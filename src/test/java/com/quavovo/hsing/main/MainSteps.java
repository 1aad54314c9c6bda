package com.quavovo.hsing.main;


import android.app.Activity;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cwj.hsing.R;
import com.quavovo.hsing.AppHost;
import com.quavovo.hsing.activity.MainActivity;


import java.util.function.BooleanSupplier;

/**
 * The user's part in the main-screen tests: log in from the start as a user does, wait for the
 * app's answers, move between tabs and read what the screen shows.
 */
final class MainSteps {
	private MainSteps() {}

	/** From a fresh start: allow storage, "has account", pick the first country, type, log in. */
	static Activity logIn(AppHost host, String phone, String password) {
		return host.logIn(phone, password);
	}

	/**
	 * Runs the main looper until the condition holds or the time is up; the app's network and
	 * protocol answers come on other threads in real time, so real time passes too.
	 */
	static boolean waitFor(AppHost host, BooleanSupplier condition, long millis) {
		return host.waitFor(condition, millis);
	}


	/** The bottom tab at index, tapped. */
	static void tapTab(AppHost host, int index) {
		ViewGroup row = (ViewGroup) ((ViewGroup) host.top().findViewById(R.id.main_bottom_tab)).getChildAt(0);
		row.getChildAt(index).performClick();
		host.idle(1500);
	}

	/** The page (fragment) of the main screen at a tab index. */
	static Fragment page(AppHost host, int index) {
		ViewPager pager = (ViewPager) host.top().findViewById(R.id.main_view_pager);
		return ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(index);
	}

	/** The tab index of the main screen's page of that class. */
	static int tabOf(AppHost host, Class<? extends Fragment> cls) {
		ViewPager pager = (ViewPager) host.top().findViewById(R.id.main_view_pager);
		for (int i = 0; i < pager.getAdapter().getCount(); i++) {
			if (cls.isInstance(page(host, i))) return i;
		}
		throw new IllegalStateException("no tab shows " + cls.getSimpleName());
	}

	/** Every text shown in the view's subtree, for asserting what the screen shows. */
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
