package com.quavovo.hsing.main;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;
import android.view.ViewGroup;

import com.cwj.hsing.R;
import com.quavovo.hsing.AppHost;

/** The user's part in the main-screen tests: move between the main screen's tabs and pages. */
final class MainSteps {
	private MainSteps() {}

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
}
