/*
 * Shows one charm ranking as a tab strip over a swipeable pager of CharmRankFragment2 pages, one
 * page per period. onActivityCreated reads charm_from, select_tab, extra_first_tap, extra_rid and
 * extra_singer. initTabs then picks the tab labels, and initPages builds a page list that mirrors
 * those labels one for one. Tab clicks go through selectTab and pager swipes through
 * onPageSelected, so the tab strip and the pager stay on the same index. The label choice in
 * initTabs and the page choice in initPages test the same conditions, so they must be changed
 * together.
 */
package com.quavovo.hsing.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.cwj.hsing.R;
import com.quavovo.hsing.adapter.ArrayWheelAdapter;
import com.quavovo.hsing.utils.RTLSupportViewPager;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.ReversibleFragmentPagerAdapter;
import com.quavovo.hsing.views.SpaceTabLayout2;

import java.util.ArrayList;

public class CharmFragment extends LazyFragment implements SpaceTabLayout2.OnTabClickListener, ViewPager.OnPageChangeListener {

	private SpaceTabLayout2 tabLayout;
	private ArrayWheelAdapter tabAdapter;
	private ArrayList<Fragment> fragments;
	private CharmRankFragment2 dailyFragment;
	private CharmRankFragment2 weeklyFragment;
	private CharmRankFragment2 monthlyFragment;
	private CharmRankFragment2 totalFragment;
	/**
	 * readArguments is the only place that sets charmFrom, selectTab, firstTap, rankId and
	 * singerId, and each stays 0 when its argument is missing.
	 */
	private int charmFrom;
	private int selectTab;
	private int firstTap = 0;
	private int rankId;
	private int singerId;

	private void initTabs() {
		tabLayout = (SpaceTabLayout2)getView().findViewById(R.id.activity_user_space_tab_layout);
		
		
		// For charm_from 2, 3 and 5 the period set depends on firstTap: 0 gives day, week, month
		// and total, and any other value gives only day and total; for example charmFrom 3 with
		// firstTap 1 gives two tabs.
		if (charmFrom == 3 || charmFrom == 2 || charmFrom == 5) {
			if (firstTap == 0) {
				tabAdapter = new ArrayWheelAdapter(new String[]{
						ResourceManager.getInstance().getString(R.string.rank_day), 
						ResourceManager.getInstance().getString(R.string.rank_week), 
						ResourceManager.getInstance().getString(R.string.rank_month), 
						ResourceManager.getInstance().getString(R.string.rank_total) }, 
						R.dimen.line_172px);
			}else {
				tabAdapter = new ArrayWheelAdapter(new String[]{
						ResourceManager.getInstance().getString(R.string.rank_day), 
						ResourceManager.getInstance().getString(R.string.rank_total) }, 
						R.dimen.line_172px);
			}
			
		}else {
			// Sources 2, 3 and 5 were taken above, so only the charm_from 1 and 4 tests matter
			// here: 4, and 1 without firstTap 2, get four tabs, while 0, any other value, and 1
			// with firstTap 2 get day, week and month.
			if (charmFrom == 1 && firstTap != 2 || charmFrom == 2
					|| charmFrom == 3 || charmFrom == 4 || charmFrom == 5) {
				tabAdapter = new ArrayWheelAdapter(new String[]{
						ResourceManager.getInstance().getString(R.string.rank_day), 
						ResourceManager.getInstance().getString(R.string.rank_week), 
						ResourceManager.getInstance().getString(R.string.rank_month), 
						ResourceManager.getInstance().getString(R.string.rank_total) }, 
						R.dimen.line_172px);
			}else {
				tabAdapter = new ArrayWheelAdapter(new String[]{
						ResourceManager.getInstance().getString(R.string.rank_day), 
						ResourceManager.getInstance().getString(R.string.rank_week), 
						ResourceManager.getInstance().getString(R.string.rank_month) }, 
						R.dimen.line_172px);
			}
		}
		
		// Any non-zero charm_from removes the tab strip's line view, and 0 keeps it.
		if (charmFrom != 0) {
			tabLayout.removeLineView();
		}
		tabLayout.setStyle(1);
		tabLayout.setAdapter(tabAdapter);
		tabLayout.setOnTabClickListener(this);
		// The pager has to be found before initPages, which sets its adapter and then calls
		// selectTab on it.
		mViewPager = (RTLSupportViewPager) getView().findViewById(R.id.viewpager);
		
		initPages();
	}
	
	private void initPages() {
		fragments = new ArrayList<>();
		dailyFragment = new CharmRankFragment2();
		Bundle bundle = new Bundle();
		// Sources 1 to 5 send the numeric period codes 1 to 4 plus the room and singer ids, while
		// source 0 sends period names and no ids.
		if (charmFrom == 1 || charmFrom == 2 || charmFrom == 3 || charmFrom == 4 || charmFrom == 5) {
			bundle.putString("type", "1");
			bundle.putInt("charm_from", charmFrom);
			bundle.putInt("extra_rid", rankId);
			bundle.putInt("extra_singer", singerId);
			// Each page's extra_canload is true only when selectTab equals that period's fixed
			// index: day 0, week 1, month 2, total 3.
			bundle.putBoolean("extra_canload", selectTab == 0 ? true : false);
		}else {
			bundle.putString("type", "daily");
			bundle.putInt("charm_from", 0);
		}
		bundle.putInt("extra_first_tap", firstTap);
		dailyFragment.setArguments(bundle);
		fragments.add(dailyFragment);
		
		weeklyFragment = new CharmRankFragment2();
		bundle = new Bundle();
		if (charmFrom == 1 || charmFrom == 2 || charmFrom == 3 || charmFrom == 4 || charmFrom == 5) {
			bundle.putString("type", "2");
			bundle.putInt("charm_from", charmFrom);
			bundle.putInt("extra_rid", rankId);
			bundle.putInt("extra_singer", singerId);
			bundle.putBoolean("extra_canload", selectTab == 1 ? true : false);
		}else {
			bundle.putString("type", "weekly");
			bundle.putInt("charm_from", 0);
		}
		bundle.putInt("extra_first_tap", firstTap);
		weeklyFragment.setArguments(bundle);
		// The week and month pages are skipped under the same condition that gives the two-tab
		// label set, so page indexes line up with tab indexes.
		if (charmFrom == 3 || charmFrom == 2 || charmFrom == 5) {
			if (firstTap == 0) {
				fragments.add(weeklyFragment);
			}
		}else {
			fragments.add(weeklyFragment);
		}
		

		monthlyFragment = new CharmRankFragment2();
		bundle = new Bundle();
		if (charmFrom == 1 || charmFrom == 2 || charmFrom == 3 || charmFrom == 4 || charmFrom == 5) {
			bundle.putString("type", "3");
			bundle.putInt("charm_from", charmFrom);
			bundle.putInt("extra_rid", rankId);
			bundle.putInt("extra_singer", singerId);
			bundle.putBoolean("extra_canload", selectTab == 2 ? true : false);
		}else {
			bundle.putString("type", "monthly");
			bundle.putInt("charm_from", 0);
		}
		bundle.putInt("extra_first_tap", firstTap);
		monthlyFragment.setArguments(bundle);
		if (charmFrom == 3 || charmFrom == 2 || charmFrom == 5) {
			if (firstTap == 0) {
				fragments.add(monthlyFragment);
			}
		}else {
			fragments.add(monthlyFragment);
		}

		// The total page is added under the same condition that puts a total label in initTabs, so
		// the page count matches the tab count.
		if (charmFrom == 1 && firstTap != 2 || charmFrom == 2
				|| charmFrom == 3 || charmFrom == 4 || charmFrom == 5) {
			totalFragment = new CharmRankFragment2();
			bundle = new Bundle();
			bundle.putString("type", "4");
			bundle.putInt("charm_from", charmFrom);
			bundle.putInt("extra_rid", rankId);
			bundle.putInt("extra_singer", singerId);
			bundle.putBoolean("extra_canload", selectTab == 3 ? true : false);
			bundle.putInt("extra_first_tap", firstTap);
			totalFragment.setArguments(bundle);
			fragments.add(totalFragment);
		}
		
		// The offscreen limit equals the page count, so every page stays alive once the pager has
		// been laid out.
		mViewPager.setOffscreenPageLimit(fragments.size());
		mViewPager.addOnPageChangeListener(this);
		mViewPager.setAdapter(new ReversibleFragmentPagerAdapter(getChildFragmentManager(), fragments));
		selectTab(selectTab);
	}
	
	private void readArguments() {
		// With no arguments bundle the fields keep their current values, which start at 0.
		if (getArguments() != null) {
			charmFrom = getArguments().getInt("charm_from", 0);
			selectTab = getArguments().getInt("select_tab", 0);
			firstTap = getArguments().getInt("extra_first_tap", 0);
			rankId = getArguments().getInt("extra_rid", 0);
			singerId = getArguments().getInt("extra_singer", 0);
		}
		
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
		
	}

	@Override
	public void onPageSelected(int state) {
		// Keeps the tab strip in step when the user swipes the pager.
		tabLayout.setCurrentItem(state);
		
	}

	@Override
	protected void onVisibleChanged(boolean isVisible) {

	}

	@Override
	public void onTabSelected(int position) {
		selectTab(position);
	}
	
	/**
	 * Does nothing while the activity is gone or finishing. Otherwise it builds the pages if they
	 * do not exist yet and moves both the tab strip and the pager to position.
	 */
	private void selectTab(int position) {
		if (getActivity() == null || getActivity().isFinishing()) {
			return;
		}
		
		if (fragments == null) {
			initPages();
		}
		
		tabLayout.setCurrentItem(position);
		mViewPager.setCurrentItem(position);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Arguments must be read before initTabs, because both the tab labels and the pages branch
		// on charmFrom and firstTap.
		readArguments();
		initTabs();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_charm, container, false);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	
}
