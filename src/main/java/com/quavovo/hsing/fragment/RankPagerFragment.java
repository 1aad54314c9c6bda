/*
 * Hosts a banner carousel above a tabbed pager of rank pages. onActivityCreated subscribes to code
 * 517, then initData creates the banner list, its adapter, the page fragments and the pager
 * adapter, and initViews wires them to the layout. initViews reads those adapters and the fragment
 * count, so it must run second. Tabs and pager follow each other through onTabSelected and
 * onPageSelected. Banners are requested the first time the fragment becomes visible, and the 517
 * reply in onEvent refills the shared banners list and starts auto-scroll.
 */
package com.quavovo.hsing.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.activity.ActivityWebActivity;
import com.quavovo.hsing.adapter.ArrayWheelAdapter;
import com.quavovo.hsing.adapter.BannerPagerAdapter;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.model.Banner;
import com.quavovo.hsing.utils.ActivityNavigator;
import com.quavovo.hsing.utils.Analytics;
import com.quavovo.hsing.utils.BannerLoader;
import com.quavovo.hsing.utils.ReversibleFragmentPagerAdapter;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.RTLSupportViewPager;
import com.quavovo.hsing.utils.ScreenUtils;
import com.quavovo.hsing.utils.ApiConfig;
import com.quavovo.hsing.views.AutoScrollViewPager;
import com.quavovo.hsing.views.CirclePageIndicator;
import com.quavovo.hsing.views.SpaceTabLayout2;
import com.quavovo.hsing.views.ToastUtils;

import java.util.ArrayList;

public class RankPagerFragment extends ReportingFragment implements SpaceTabLayout2.OnTabClickListener, EventBus.EventSubscriber, ViewPager.OnPageChangeListener {

    private ArrayList<Fragment> fragments;
    private ReversibleFragmentPagerAdapter pagerAdapter;
    private String[] rankNames;
    private SpaceTabLayout2 tabLayout;
    private ArrayWheelAdapter tabAdapter;

    private ArrayList<Banner> banners;
    private BannerPagerAdapter bannerAdapter;
    private View bannerLayout;
    private AutoScrollViewPager bannerPager;
    private CirclePageIndicator bannerIndicator;
    /**
     * Stays true until the first visible callback that finds bannerPager set; it allows a single
     * banner request.
     */
    private boolean firstShow = true;

    public RankPagerFragment() {
        // Each entry labels the page at the same index in fragments.
        rankNames = ResourceManager.getInstance().getStringArray(R.array.ranks);
    }

    private void initViews() {
        bannerLayout = getView().findViewById(R.id.new_ads_banner_layout);
        bannerIndicator = (CirclePageIndicator) getView().findViewById(R.id.ads_viewpagerindicator);
        bannerPager = (AutoScrollViewPager) getView().findViewById(R.id.ads_viewpager);
        WindowManager wm = (WindowManager) HSingApplication.getInstance().getSystemService(
                Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        // For example, if widthPixels is 1080 and dipToPx(29.34f) returns 88, pageWidth is (1080 -
        // 88) / 3 = 330 by integer division; if dipToPx(16f) returns 48, the pager height becomes
        // 378.
        int pageWidth = (outMetrics.widthPixels - ScreenUtils.dipToPx(29.34f)) / 3;
        ViewGroup.LayoutParams params = bannerPager.getLayoutParams();
        params.height = pageWidth + ScreenUtils.dipToPx(16f);
        bannerPager.setLayoutParams(params);
        bannerPager.setAdapter(bannerAdapter);
        bannerIndicator.setViewPager(bannerPager);
        bannerPager.setOnPageClickListener(new AutoScrollViewPager.OnPageClickListener() {
            @Override
            public void onPageClick(AutoScrollViewPager pager, int position) {
                // The position indexes banners directly, so pager positions must line up with the
                // list that bannerAdapter wraps.
                Banner banner = banners.get(position);
                // When goToAppUrl returns false, the banner opens in ActivityWebActivity with
                // itself, its name as title and its link as URL, and the click is reported; a true
                // result skips both.
                if (!banner.goToAppUrl()) {
                    Intent intent = new Intent(getActivity(), ActivityWebActivity.class);
                    intent.putExtra("extra_object", banner);
                    intent.putExtra("actionbar_title", banner.mName);
                    intent.putExtra("base_webview_url", banner.mLink);
                    intent.putExtra("isNoShowBottomTool", true);
                    ActivityNavigator.startActivitySafely(getActivity(), intent);
                    Analytics.reportTypedEvent("home_rank_banner", "");
                }
            }
        });
        mViewPager = (RTLSupportViewPager) getView().findViewById(R.id.view_pager);
        mViewPager.setAdapter(pagerAdapter);
        // A limit equal to the page count keeps every page's fragment alive while swiping; with 6
        // pages, all 6 stay loaded.
        mViewPager.setOffscreenPageLimit(fragments.size());
        mViewPager.setOnPageChangeListener(this);

        tabAdapter = new ArrayWheelAdapter(rankNames, R.dimen.line_198px);
        tabLayout = (SpaceTabLayout2) getView().findViewById(R.id.tab_layout);
        tabLayout.setStyle(0xFFFFFFFF);
        tabLayout.setAdapter(tabAdapter);
        tabLayout.setOnTabClickListener(this);
        // Tab strip and pager both start at index 0 so they begin aligned.
        tabLayout.setCurrentItem(0);
        mViewPager.setCurrentItem(0);
    }

    private void sendRankExposure() {
        // The last argument, 517, is the code registered in onActivityCreated, so the loader's
        // reply comes back through onEvent.
        BannerLoader.loadBannersAsync(5, 4, 517);
    }

    private void initData() {
        banners = new ArrayList();
        bannerAdapter = new BannerPagerAdapter(banners);

        fragments = new ArrayList();
        // Five pages are always added. On the special channel, CharmRankFragment takes index 3,
        // which moves the two CharmFragment pages from 3–4 to 4–5.
        fragments.add(new RankFragment());
        fragments.add(new HomeRankMvFragment());
        fragments.add(new RecommendFragment4());

        if (ApiConfig.isSpecialChannel()) {
            fragments.add(new CharmRankFragment());
        }
        
        // The two CharmFragment pages differ only in "extra_first_tap", 0 versus 1; both use
        // "charm_from" 0.
        CharmFragment charmFragment1 = new CharmFragment();
        Bundle bundle1 = new Bundle();
        bundle1.putInt("charm_from", 0);
        bundle1.putInt("extra_first_tap", 0);
        charmFragment1.setArguments(bundle1);
        fragments.add(charmFragment1);
        
        CharmFragment charmFragment2 = new CharmFragment();
        Bundle bundle2 = new Bundle();
        bundle2.putInt("charm_from", 0);
        bundle2.putInt("extra_first_tap", 1);
        charmFragment2.setArguments(bundle2);
        fragments.add(charmFragment2);
        // Uses the child fragment manager, so the pages belong to this fragment rather than to the
        // activity.
        pagerAdapter = new ReversibleFragmentPagerAdapter(getChildFragmentManager(), fragments);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Banner requests from this fragment are sent only after initViews has set bannerPager, by
        // which time the list and views used in onEvent exist.
        EventBus.getInstance().register(this, new int[]{517});
        initData();
        initViews();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_rank, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getInstance().unregister(this);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float offset, int offsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Mirrors swipes onto the tab strip.
        tabLayout.setCurrentItem(position);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (bannerPager != null) {
            // Stops the carousel when the fragment stops; onVisibleChanged resumes it when the
            // fragment is shown again.
            bannerPager.stopAutoScroll();
        }
    }

    @Override
    protected void onVisibleChanged(boolean isVisibleToUser) {
        // Before initViews, bannerPager is null, so visibility changes then are ignored and
        // firstShow stays true.
        if (bannerPager != null) {
            if (isVisibleToUser) {
                bannerPager.resumeAutoScroll();
                // banners are requested only the first time the page becomes visible
                if (firstShow) {
                    sendRankExposure();
                    firstShow = false;
                }
            } else {
                bannerPager.stopAutoScroll();
            }
        }
    }

    @Override
    public void onEvent(EventBus.EventMessage message) {
        // Ignores messages once the activity is finishing or the fragment is detached, and any
        // code other than 517.
        if (getActivity() != null && !(getActivity().isFinishing()) && !(isDetached())
                && message.code == 517) {
            if (message.success) {
                banners.clear();
                // The unchecked cast needs data to be an ArrayList of Banner.
                banners.addAll((ArrayList<Banner>) message.data);
                if (banners.isEmpty()) {
                    bannerLayout.setVisibility(View.GONE);
                } else {
                    bannerLayout.setVisibility(View.VISIBLE);
                    // Setting the adapter and indicator again makes both pick up the new banner
                    // count.
                    bannerPager.setAdapter(bannerAdapter);
                    bannerIndicator.setViewPager(bannerPager);
                    bannerIndicator.requestLayout();
                    // Returns to the first page only when there is more than one banner.
                    if (bannerAdapter.getCount() > 1) {
                        bannerPager.setCurrentItem(0, false);
                    }
                    // Auto-scroll restarts with an interval argument of 5000.
                    bannerPager.startAutoScroll(5000);
                }
            } else if (message.netInvalid) {
                ToastUtils.show(getActivity(), ResourceManager.getInstance().getString(R.string.net_is_invalid_tip));
            }
        }
    }

    @Override
    public void onTabSelected(int position) {
        // Mirrors tab taps onto the pager; onPageSelected then sets the tab strip to the same
        // position.
        mViewPager.setCurrentItem(position);
    }

    @Override
    protected void reportPageIn() {
    }

    @Override
    protected void reportPageOut() {
    }

}
