/*
 * Shows a tabbed rank screen: a tab strip and a view pager whose pages are RichChildFragment
 * instances for day, week, month and, optionally, total, kept in step in both directions. Launch
 * arguments are read in onActivityCreated before any view is built, so flags such as showTotal and
 * lazyLoad are set before initViews uses them. Tab clicks go through selectTab, which moves both
 * the strip and the pager, while pager swipes come back through onPageSelected and move only the
 * strip. Each child page gets a type number from 0 to 3 plus the show-my-data and lazy-load flags
 * in its arguments.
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
import com.quavovo.hsing.utils.AppLogger;
import com.quavovo.hsing.utils.ReversibleFragmentPagerAdapter;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.RTLSupportViewPager;
import com.quavovo.hsing.views.SpaceTabLayout2;

import java.util.ArrayList;

public class CharmRankFragment extends LazyFragment implements SpaceTabLayout2.OnTabClickListener, ViewPager.OnPageChangeListener {

	private SpaceTabLayout2 tabLayout;
	private ArrayWheelAdapter tabAdapter;
	private ArrayList<Fragment> fragments;
	/**
	 * One child per period; totalFragment stays null when showTotal is false.
	 */
	private RichChildFragment dayFragment, weekFragment, monthFragment, totalFragment;
	/**
	 * Index of the tab opened first, taken from the select_tab argument; 0, the day page, when
	 * absent.
	 */
	private int selectedTab;
	/**
	 * These defaults hold when there are no arguments, since readArguments then leaves every field
	 * untouched.
	 */
	private boolean showTotal = true;
	private boolean styleRound = true;

    /**
     * Passed unchanged to every child page as extra_lazy_load.
     */
    private boolean lazyLoad;

    // 是否显示我的排行信息
    private boolean showMyData;

	/**
	 * Needs getView() to be non-null, so it runs from onActivityCreated, after onCreateView has
	 * inflated the layout.
	 */
	private void initViews() {
		tabLayout = (SpaceTabLayout2)getView().findViewById(R.id.activity_user_space_tab_layout);
		// Labels must match the page order built in initFragments: three without total and four
		// with it, so tab index i selects page i.
		if(showTotal){
			tabAdapter = new ArrayWheelAdapter(new String[] { ResourceManager.getInstance().getString(R.string.rank_day), ResourceManager.getInstance().getString(R.string.rank_week), ResourceManager.getInstance().getString(R.string.rank_month), ResourceManager.getInstance().getString(R.string.rank_total) }, R.dimen.line_172px);
		}else{
			tabAdapter = new ArrayWheelAdapter(new String[] { ResourceManager.getInstance().getString(R.string.rank_day), ResourceManager.getInstance().getString(R.string.rank_week), ResourceManager.getInstance().getString(R.string.rank_month) }, R.dimen.line_172px);
		}
		AppLogger.error("mStyleRound:", styleRound ? "true" : "false");
		// Style 1 is applied only when styleRound is true; otherwise the tab layout keeps whatever
		// style it already has.
		if(styleRound) {
			tabLayout.setStyle(1);
		}
		tabLayout.setAdapter(tabAdapter);
		tabLayout.setOnTabClickListener(this);

		mViewPager = (RTLSupportViewPager) getView().findViewById(R.id.viewpager);
		// The pager must be found first, because initFragments configures it.
		initFragments();
	}

	/**
	 * Builds the child list and wires the pager, then selects selectedTab; for example, a
	 * select_tab of 2 opens the month page.
	 */
	private void initFragments() {
		fragments = new ArrayList<Fragment>();
		dayFragment = new RichChildFragment();
		Bundle dayBundle = new Bundle();
		dayBundle.putInt("extra_type", 0);
        dayBundle.putBoolean("extra_show_my_data", showMyData);
		dayBundle.putBoolean("extra_lazy_load", lazyLoad);
		dayFragment.setArguments(dayBundle);
		fragments.add(dayFragment);

		weekFragment = new RichChildFragment();
		Bundle weekBundle = new Bundle();
		weekBundle.putInt("extra_type", 1);
        weekBundle.putBoolean("extra_show_my_data", showMyData);
        weekBundle.putBoolean("extra_lazy_load", lazyLoad);
		weekFragment.setArguments(weekBundle);
		fragments.add(weekFragment);

		monthFragment = new RichChildFragment();
		Bundle monthBundle = new Bundle();
		monthBundle.putInt("extra_type", 2);
        monthBundle.putBoolean("extra_show_my_data", showMyData);
		monthBundle.putBoolean("extra_lazy_load", lazyLoad);
        monthFragment.setArguments(monthBundle);
		fragments.add(monthFragment);

		if(showTotal){
			totalFragment = new RichChildFragment();
			Bundle totalBundle = new Bundle();
			totalBundle.putInt("extra_type", 3);
            totalBundle.putBoolean("extra_show_my_data", showMyData);
            totalBundle.putBoolean("extra_lazy_load", lazyLoad);
            totalFragment.setArguments(totalBundle);
			fragments.add(totalFragment);
		}

		// The limit equals the page count, 3 or 4, so every rank page stays alive once created and
		// switching tabs does not rebuild them.
		mViewPager.setOffscreenPageLimit(fragments.size());
		mViewPager.addOnPageChangeListener(this);
		mViewPager.setAdapter(new ReversibleFragmentPagerAdapter(getChildFragmentManager(), fragments));
		selectTab(selectedTab);
	}

	private void readArguments() {
		if (getArguments() == null) {
			return;
		}
		selectedTab = getArguments().getInt("select_tab", 0);
		showTotal = getArguments().getBoolean("extra_show_total", true);
		styleRound = getArguments().getBoolean("extra_style_round", true);
		lazyLoad = getArguments().getBoolean("extra_lazy_load", false);
		showMyData = getArguments().getBoolean("extra_show_my_data", false);
	}

	private void selectTab(int tab) {
		// fragment可能detach
		if (getActivity() == null || getActivity().isFinishing()) {
			return;
		}
		// Builds the pages here if selectTab is reached before initFragments has run.
		if (fragments == null) {
			initFragments();
		}
		tabLayout.setCurrentItem(tab);
		// When the page actually changes, the pager calls onPageSelected, which sets the same
		// strip item again.
		mViewPager.setCurrentItem(tab);
	}

	@Override
	public void onTabSelected(int index) {
		selectTab(index);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		readArguments();
		initViews();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_charm, container, false);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onVisibleChanged(boolean visible) {

	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	/**
	 * Only the strip is updated here; calling selectTab would set the pager again from inside its
	 * own callback.
	 */
	@Override
	public void onPageSelected(int position) {
		tabLayout.setCurrentItem(position);
	}
}
