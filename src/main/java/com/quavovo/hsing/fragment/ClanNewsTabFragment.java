/*
 * Hosts two ClanNewsListFragment pages in a ViewPager, one for new songs and one for best picks,
 * under a matching two-tab SpaceTabLayout2. Tab clicks move the pager, and page changes move the
 * tab and record currentPage, which onActivityResult uses to forward results. The clan and user
 * info come from setArguments, which must run before onActivityCreated builds the pages.
 */
package com.quavovo.hsing.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.cwj.hsing.R;
import com.quavovo.hsing.adapter.ArrayWheelAdapter;
import com.quavovo.hsing.model.Clan;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.ReversibleFragmentPagerAdapter;
import com.quavovo.hsing.views.SpaceTabLayout2;

import java.util.ArrayList;

public class ClanNewsTabFragment extends BaseFragment implements SpaceTabLayout2.OnTabClickListener, ViewPager.OnPageChangeListener {

    private SpaceTabLayout2 tabLayout;
    private ViewPager viewPager;

    /**
     * Updated only in onPageSelected, so it stays 0, the new-songs page, until the user changes
     * page.
     */
    private int currentPage = 0;
    private Clan clan;
    private Clan.ClanUserInfo clanUserInfo;

    private void loadData() {
    }

    private void initViews() {
        tabLayout = (SpaceTabLayout2) getView().findViewById(R.id.tab_layout);
        tabLayout.setStyle(2);
        // Tab order matches the page order below: index 0 is the new-song list and index 1 the
        // best list.
        tabLayout.setAdapter(
                new ArrayWheelAdapter(new String[]{
                        ResourceManager.getInstance().getString(R.string.new_song_list),
                        ResourceManager.getInstance().getString(R.string.best),
                }, 0));
        tabLayout.setOnTabClickListener(this);

        ArrayList<Fragment> fragments = new ArrayList<>();

        // The second fragment gets a copy of the first Bundle, so each keeps its own news type,
        // also when restored from its saved arguments.
        Bundle args = new Bundle();
        args.putInt(ClanNewsListFragment.EXTRA_NEWS_TYPE, ClanNewsListFragment.NEWS_TYPE_SONG);
        args.putSerializable("extra_clan", clan);
        args.putSerializable("extra_clan_user_info", clanUserInfo);
        ClanNewsListFragment fragment = new ClanNewsListFragment();
        fragment.setArguments(args);
        fragments.add(fragment);

        args = new Bundle(args);
        args.putInt(ClanNewsListFragment.EXTRA_NEWS_TYPE, ClanNewsListFragment.NEWS_TYPE_BEST);
        fragment = new ClanNewsListFragment();
        fragment.setArguments(args);
        fragments.add(fragment);

        viewPager = (ViewPager) getView().findViewById(R.id.viewpager);
        viewPager.setAdapter(new ReversibleFragmentPagerAdapter(getChildFragmentManager(), fragments));
        // The limit equals the page count, so both pages stay alive and both stay registered on
        // EventBus, which is why each page filters 6816 events itself.
        viewPager.setOffscreenPageLimit(fragments.size());
        viewPager.addOnPageChangeListener(this);
    }

    @Override
    public void onTabSelected(int index) {
        // setCurrentItem moves the pager. The resulting onPageSelected then syncs the tab and
        // currentPage.
        viewPager.setCurrentItem(index);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews();
        loadData();
    }

    /**
     * Forwards the result to the page at currentPage, found through the pager's adapter.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ((ReversibleFragmentPagerAdapter)viewPager.getAdapter()).getItem(currentPage).onActivityResult(requestCode, resultCode, data);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_clan_news_total, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        tabLayout.setCurrentItem(position);
        currentPage = position;
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        clan = (Clan)args.getSerializable("extra_clan");
        clanUserInfo = (Clan.ClanUserInfo)args.getSerializable("extra_clan_user_info");
    }
}
