/*
 * Shows a top-level tab strip whose pages are CharmFragment instances, each one a full charm
 * ranking for the same room and singer. initTabs reads charm_from, extra_rid, extra_singer and
 * select_tab and chooses tab labels by charm_from. It then builds two pages, or three when
 * charm_from is 1, and opens the page that select_tab points at. The first page gets
 * extra_first_tap 0, the optional middle page gets 2 and the last page gets 1, and CharmFragment
 * uses this value to choose its period tabs. Tab clicks and pager swipes both set the tab strip
 * and the pager to the same index.
 */
package com.quavovo.hsing.fragment;

import android.os.Bundle;
import android.util.Log;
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

public class CharmTopFragment extends LazyFragment implements SpaceTabLayout2.OnTabClickListener,ViewPager.OnPageChangeListener{

	private SpaceTabLayout2 tabLayout;
	/**
	 * Copy of charm_from: the values 1, 2, 3 and 5 select label sets, and 1 also adds the middle
	 * page.
	 */
	private int fromType;
	private ArrayList<Fragment> fragments;
	private RTLSupportViewPager viewPager;
	private int rankId;
	private int singerId;
	
	private void initTabs() {
		// getArguments() is used here without a null check, so this fragment must be created with
		// an arguments bundle.
		this.fromType=getArguments().getInt("charm_from", 0);
		rankId=getArguments().getInt("extra_rid",0);
		singerId=getArguments().getInt("extra_singer", 0);
		int select = getArguments().getInt("select_tab", 0);
		
		Log.i("TEST", "mFromType "+fromType+", selcet "+select);
		
		tabLayout = (SpaceTabLayout2)getView().findViewById(R.id.charm_top_tab);
		// Labels depend only on fromType, plus singerId for 3 and 5, where -1 gives a single label
		// and any other id gives two; any other fromType leaves the tab strip without a new
		// adapter.
		if (fromType==1) {
			tabLayout.setAdapter(new ArrayWheelAdapter(new String[]{
					ResourceManager.getInstance().getString(R.string.kroom_charm_list), 
					ResourceManager.getInstance().getString(R.string.kroom_gift_list), 
					ResourceManager.getInstance().getString(R.string.kroom_buzz_list)}, R.dimen.line_172px));
		}else
		if (fromType==2) {
			tabLayout.setAdapter(new ArrayWheelAdapter(new String[]{
					ResourceManager.getInstance().getString(R.string.kroom_buzz_list), 
					ResourceManager.getInstance().getString(R.string.kroom_cont_rank)}, R.dimen.line_172px));
		}else
		if (fromType==3) {
			if (singerId == -1) {
				tabLayout.setAdapter(new ArrayWheelAdapter(new String[]{
						ResourceManager.getInstance().getString(R.string.kroom_charm_list) }, R.dimen.line_172px));
			}else {
				tabLayout.setAdapter(new ArrayWheelAdapter(new String[]{
						ResourceManager.getInstance().getString(R.string.kroom_charm_rank), 
						ResourceManager.getInstance().getString(R.string.kroom_fans_rank)}, R.dimen.line_172px));
			}
		}else if (fromType == 5) {
			if (singerId == -1) {
				tabLayout.setAdapter(new ArrayWheelAdapter(new String[]{
						ResourceManager.getInstance().getString(R.string.radio_live_charm_rank) }, R.dimen.line_172px));
			}else {
				tabLayout.setAdapter(new ArrayWheelAdapter(new String[]{
						ResourceManager.getInstance().getString(R.string.radio_live_charm_rank), 
						ResourceManager.getInstance().getString(R.string.kroom_fans_rank)}, R.dimen.line_172px));
			}
		}
		tabLayout.setOnTabClickListener(this);
		
		fragments = new ArrayList<>();
		
		Fragment frag = new CharmFragment();
		Bundle b = new Bundle();
		b.putInt("charm_from", fromType);
		// select packs the outer and inner tab together. Values 0 to 3 pick the first page with
		// that period, 4 to 6 pick the second page with period select - 4, and 7 and up pick the last page
		// with period select - 7. Example: select 9 gives outer tab 2, inner period 2.
		if (select > 3) {
			b.putInt("select_tab", 0);
		}else {
			b.putInt("select_tab", select);
		}
		b.putInt("extra_first_tap", 0);
		b.putInt("extra_rid", rankId);
		b.putInt("extra_singer", singerId);
		frag.setArguments(b);
		fragments.add(frag);
		
		if (fromType == 1) {
			frag = new CharmFragment();
			b = new Bundle();
			b.putInt("charm_from", fromType);
			if (select > 6) {
				b.putInt("select_tab", 0);
			}else if (select > 3) {
				b.putInt("select_tab", select - 4);
			}else {
				b.putInt("select_tab", select);
			}
			// The middle page exists only for fromType 1 and is sent extra_first_tap 2, which
			// makes its CharmFragment show day, week and month without total.
			b.putInt("extra_first_tap", 2);
			b.putInt("extra_rid", rankId);
			b.putInt("extra_singer", singerId);
			frag.setArguments(b);
			fragments.add(frag);
		}
		
		frag = new CharmFragment();
		b = new Bundle();
		b.putInt("charm_from", fromType);
		if (select > 6) {
			b.putInt("select_tab", select - 7);
		}else {
			b.putInt("select_tab", 0);
		}
		// The last page is sent extra_first_tap 1, which in CharmFragment gives day and total for
		// sources 2, 3 and 5 and all four periods for sources 1 and 4.
		b.putInt("extra_first_tap", 1);
		b.putInt("extra_rid", rankId);
		b.putInt("extra_singer", singerId);
		frag.setArguments(b);
		fragments.add(frag);
		
		viewPager = (RTLSupportViewPager)getView().findViewById(R.id.viewpager);
		// The adapter and listener are set only after every page exists, and onTabSelected relies
		// on viewPager, which this method is the only place to assign.
		viewPager.setAdapter(new ReversibleFragmentPagerAdapter(getChildFragmentManager(), fragments));
		viewPager.setOffscreenPageLimit(fragments.size());
		viewPager.addOnPageChangeListener(this);
		
		
		// Picks the outer page from the same select ranges as the bundles above: with fromType 1,
		// select 5 opens page 1, and that page's CharmFragment opens period 1 (5 - 4).
		if (select > 6) {
			tabLayout.setCurrentItem(2);
			onTabSelected(2);
		}else if (select > 3) {
			tabLayout.setCurrentItem(1);
			onTabSelected(1);
		}else {
			tabLayout.setCurrentItem(0);
			onTabSelected(0);
		}
	}
	
	@Override
	protected void onVisibleChanged(boolean isVisible) {
		
	}

	@Override
	public void onTabSelected(int position) {
		tabLayout.setCurrentItem(position);
		viewPager.setCurrentItem(position);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initTabs();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_charm_top, container, false);
	}
	
	@Override
	public void onPageSelected(int arg0) {
		// Keeps the tab strip in step with a swipe.
		tabLayout.setCurrentItem(arg0);
		viewPager.setCurrentItem(arg0);
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
		
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
		
	}
}
