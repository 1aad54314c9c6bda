/*
 * Shows a clan's ranking on two pages, week and month, with a tab strip and a ViewPager kept in
 * step: a tab click sets the page and a page change sets the tab. setArguments stores the clan and
 * the tab type, and initViewPager passes both to each ClanBillboardFragment child along with its
 * own detail type. The pager is built only once the fragment is visible to the user, either from
 * initTabs after the view exists or later from setUserVisibleHint.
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
import com.quavovo.hsing.model.Clan;
import com.quavovo.hsing.utils.ReversibleFragmentPagerAdapter;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.views.SpaceTabLayout2;

import java.util.ArrayList;

/**
 * @ClassName: ClanBillboardTotalFragment
 * @Description: 工会排行榜
 */
public class ClanBillboardTotalFragment extends BaseFragment implements View.OnClickListener,
        SpaceTabLayout2.OnTabClickListener, ViewPager.OnPageChangeListener {

    private SpaceTabLayout2 tabLayout;
    private ViewPager viewPager;
    /**
     * Taken from the "extra_tab_type" argument, default 0, and forwarded unchanged to both
     * children.
     */
    private int tabType = 0;
    private Clan clan;// 工会

    /**
     * The two labels are in the order week, month. This must match the page order in
     * initViewPager, because a tab index is used directly as a page index.
     */
    private void initTabs() {
        tabLayout = (SpaceTabLayout2) getView().findViewById(R.id.tab_layout);
        tabLayout.setStyle(1);
        ArrayWheelAdapter arrayWheelAdapter = new ArrayWheelAdapter(new String[]{
                ResourceManager.getInstance().getString(R.string.rank_week),
                ResourceManager.getInstance().getString(R.string.rank_month)
        }, R.dimen.line_172px);
        tabLayout.setAdapter(arrayWheelAdapter);
        tabLayout.setOnTabClickListener(this);
        tabLayout.setCurrentItem(0);
        // If the fragment is not visible yet, setUserVisibleHint builds the pager later, once it
        // becomes visible.
        if (getUserVisibleHint()) {
            initViewPager();
        }
    }

    private void initViewPager() {
        // Guards against building twice for the same view, since both initTabs and
        // setUserVisibleHint call this.
        if (viewPager != null && viewPager == getView().findViewById(R.id.viewpager)) {
            return;
        }
        ArrayList<Fragment> fragments = new ArrayList<>();
        // Each child gets its own Bundle, so each keeps its own detail type.
        Bundle args = new Bundle();
        args.putInt("extra_tab_type", tabType);
        args.putSerializable("extra_clan", clan);
        args.putString("extra_detail_type", "week");
        ClanBillboardFragment fragment = new ClanBillboardFragment();
        fragment.setArguments(args);
        fragments.add(fragment);
        // Copying the week Bundle carries over the clan and tab type, so only the detail type
        // changes to "month".
        args = new Bundle(args);
        args.putString("extra_detail_type", "month");
        fragment = new ClanBillboardFragment();
        fragment.setArguments(args);
        fragments.add(fragment);
        viewPager = (ViewPager) getView().findViewById(R.id.viewpager);
        viewPager.setAdapter(new ReversibleFragmentPagerAdapter(getChildFragmentManager(), fragments));
        // A limit equal to the page count keeps both ranking pages alive while switching between
        // them.
        viewPager.setOffscreenPageLimit(fragments.size());
        viewPager.addOnPageChangeListener(this);
    }

    @Override
    public void onTabSelected(int pos) {
        // pos comes from the tab strip. It relies on the pager existing, which initViewPager
        // ensures once the fragment is visible.
        viewPager.setCurrentItem(pos);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initTabs();
        initListeners();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_clan_billboard_total, container, false);
    }

    private void initListeners() {

    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }

    @Override
    public void onPageSelected(int arg0) {
        tabLayout.setCurrentItem(arg0);
    }

    /**
     * Read when set, so clan and tabType are ready before the pager is built. Missing keys leave
     * clan null and tabType 0.
     */
    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        if (args != null) {
            clan = (Clan) args.getSerializable("extra_clan");
            tabType = args.getInt("extra_tab_type", 0);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The hint can arrive before the view exists. In that case initTabs performs the build
        // once the view is created.
        if (isVisibleToUser && getView() != null) {
            initViewPager();
        }
    }
}
