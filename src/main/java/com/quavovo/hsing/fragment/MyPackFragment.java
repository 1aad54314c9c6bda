/*
 * Hosts three PackGiftFragment pages, with "type" 0, 1 and 2, in a ViewPager under a three-label
 * tab strip whose labels are in the same order. Tab taps move the pager, and page swipes move the
 * tab highlight, so the two stay in step. Each page loads its own gifts when it becomes visible.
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
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.ReversibleFragmentPagerAdapter;
import com.quavovo.hsing.views.SpaceTabLayout2;

import java.util.ArrayList;

public class MyPackFragment extends LazyFragment implements SpaceTabLayout2.OnTabClickListener, ViewPager.OnPageChangeListener{
	private ArrayWheelAdapter tabAdapter;
	private SpaceTabLayout2 tabLayout;
	private ArrayList<Fragment> tabFragments = new ArrayList<Fragment>();
	private ViewPager viewPager;
	
	/**
	 * Needs getView(), so it is called from onActivityCreated after the layout is inflated. Tab
	 * index, page index and the page's "type" all line up as 0, 1 and 2.
	 */
	private void initTabsAndPager() {
		tabLayout = (SpaceTabLayout2) getView().findViewById(R.id.tab_layout);
		tabAdapter = new ArrayWheelAdapter(new String[] {
				ResourceManager.getInstance().getString(R.string.works),
				ResourceManager.getInstance().getString(R.string.k_sing_room),
				ResourceManager.getInstance().getString(R.string.radio_room) },
				R.dimen.line_172px);
		tabLayout.setStyle(1);
		tabLayout.setAdapter(tabAdapter);
		tabLayout.setOnTabClickListener(this);
		//pager setAdapter
		Bundle bundle = new Bundle();
		// 作品
		PackGiftFragment worksFragment = new  PackGiftFragment();
		// Each page gets its own Bundle, since a page keeps its arguments and reads "type" from
		// them again when it is recreated.
		bundle.putInt("type", 0);
		worksFragment.setArguments(bundle);
		
		// K歌房
		PackGiftFragment kSingRoomFragment = new  PackGiftFragment();
		bundle = new Bundle();
		bundle.putInt("type", 1);
		kSingRoomFragment.setArguments(bundle);
		// 电台
		PackGiftFragment radioRoomFragment = new  PackGiftFragment();
		bundle = new Bundle();
		bundle.putInt("type", 2);
		radioRoomFragment.setArguments(bundle);
		
		tabFragments.add(worksFragment);
		tabFragments.add(kSingRoomFragment);
		tabFragments.add(radioRoomFragment);
		viewPager = (ViewPager) getView().findViewById(R.id.view_pager);
		viewPager.setAdapter(new ReversibleFragmentPagerAdapter(getChildFragmentManager(), tabFragments));
		viewPager.addOnPageChangeListener(this);
		// The limit equals the page count, 3, so every page stays alive while the user swipes
		// between them.
		viewPager.setOffscreenPageLimit(tabFragments.size());

		viewPager.setCurrentItem(0);
	}

	@Override
	public void onTabSelected(int index) {
		// When the page changes, the pager also calls onPageSelected, which sets the same tab
		// again.
		viewPager.setCurrentItem(index);
		tabLayout.setCurrentItem(index);
	}

	@Override
	protected void onVisibleChanged(boolean visibility) {
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initTabsAndPager();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_my_pack, container, false);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		// Keeps the tab highlight on the page the user swiped to.
		tabLayout.setCurrentItem(position);
	}
}
