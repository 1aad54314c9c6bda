/*
 * Shows a star ranking header whose title depends on the "type" argument, with day and month tabs
 * over a two-page ViewPager of StarRankingListFragment children. Each child gets the same type
 * plus ranking 1 for day or 3 for month. Tab clicks move the pager and page changes move the tab,
 * so the two stay in step. Setup runs from onActivityCreated when arguments exist, or from
 * setArguments when the view already exists.
 */
package com.quavovo.hsing.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.cwj.hsing.R;
import com.quavovo.hsing.adapter.ArrayWheelAdapter;
import com.quavovo.hsing.utils.RTLSupportViewPager;
import com.quavovo.hsing.utils.ReversibleFragmentPagerAdapter;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.views.SpaceTabLayout2;

import java.util.ArrayList;

/**
 * 顶部tab切换fragment
 */
public class StarRankingTabFragment extends LazyFragment implements
		SpaceTabLayout2.OnTabClickListener, ViewPager.OnPageChangeListener {

	private SpaceTabLayout2 tabLayout;
	/**
	 * Read from the "type" argument; 1 and 2 pick a title, and other values leave the title text
	 * unchanged.
	 */
	private int rankType;// 当前排行榜类型
	private StarRankingListFragment dayFragment; // 每日
	private StarRankingListFragment monthFragment; // 每月
	private TextView titleView;

	/**
	 * 初始化当前标题
	 * 
	 */
	private void updateTitle() {
		// Skips when there is no view, since titleView is found inside it by initTabs.
		if (getView() == null) {
			return;
		}
		switch (rankType) {
		case 1:// 明星房间
			titleView.setText(ResourceManager.getInstance().getString(
					R.string.star_room_ranking));
			break;
		case 2:// 明星用户
			titleView.setText(ResourceManager.getInstance().getString(
					R.string.star_user_ranking));
			break;
		}
	}

	/**
	 * 初始化tabLayout
	 */
	private void initTabs() {
		View view = getView().findViewById(R.id.ranking_header_layout);

		titleView = (TextView) view.findViewById(R.id.star_ranking_title);

		tabLayout = (SpaceTabLayout2) view.findViewById(R.id.tab_layout);
		// Tab labels are day then month, matching the order the two pages are added below.
		ArrayWheelAdapter adapter = new ArrayWheelAdapter(new String[] {
				ResourceManager.getInstance().getString(R.string.rank_day),
				ResourceManager.getInstance().getString(R.string.rank_month) },
				R.dimen.line_172px);
		tabLayout.setStyle(3);
		tabLayout.setAdapter(adapter);
		tabLayout.setOnTabClickListener(this);

		ArrayList<Fragment> fragments = new ArrayList<Fragment>();

		dayFragment = new StarRankingListFragment();
		Bundle dayBundle = new Bundle();
		dayBundle.putInt("type", rankType);
		dayBundle.putInt("ranking", 1);
		dayFragment.setArguments(dayBundle);
		fragments.add(dayFragment);

		monthFragment = new StarRankingListFragment();
		Bundle monthBundle = new Bundle();
		monthBundle.putInt("type", rankType);
		monthBundle.putInt("ranking", 3);
		monthFragment.setArguments(monthBundle);
		fragments.add(monthFragment);

		mViewPager = (RTLSupportViewPager) getView().findViewById(
				R.id.view_pager);

		// Pages go through the child fragment manager, so they are managed by this fragment rather
		// than the activity.
		mViewPager.setAdapter(new ReversibleFragmentPagerAdapter(
				getChildFragmentManager(), fragments));
		mViewPager.addOnPageChangeListener(this);
		// Starts on the day page.
		mViewPager.setCurrentItem(0);
	}

	@Override
	protected void onVisibleChanged(boolean isVisible) {

	}

	@Override
	public void onTabSelected(int index) {
		// Tab index maps straight to page index.
		mViewPager.setCurrentItem(index);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Without arguments, no tabs, pages or title are set up here.
		if (getArguments() != null) {
			rankType = getArguments().getInt("type");
			initTabs();
			updateTitle();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return (LayoutInflater.from(getActivity())).inflate(
				R.layout.fragment_star_ranking_tab, container, false);
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {
		// Keeps the tab highlight in step with swipes between pages.
		tabLayout.setCurrentItem(position);
	}

	/**
	 * Setup happens here once the view exists, otherwise in onActivityCreated; this must be
	 * called with a non-null bundle. Each call builds new child fragments and adds another page
	 * listener.
	 */
	@Override
	public void setArguments(Bundle bundle) {
		super.setArguments(bundle);
		rankType = bundle.getInt("type");
		if (getView() != null) {
			initTabs();
			updateTitle();
		}
	}
}
