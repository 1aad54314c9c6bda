/*
 * Shows a live-room page for one room type (0 or 1, read from the arguments): a search bar, an
 * auto-scrolling banner pager, a charm-rank scroll strip, two tabs of child room fragments and an
 * optional hot-country list. onActivityCreated reads the room type, subscribes to event-bus codes
 * 518, -50 and 6130 and to charm-rank callbacks, then builds the views. loadData fires up to four
 * async requests, and their results come back through onEvent and onResult. Resume and visibility
 * changes go through refreshIfStale, which reloads only when the per-type timestamp in AppPrefs is
 * at least five minutes old. The swipe-refresh spinner stops only once both the banner result and
 * the room-list result for this type have arrived.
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
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.cwj.hsing.R;
import com.google.android.material.appbar.AppBarLayout;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.activity.ActivityWebActivity;
import com.quavovo.hsing.activity.SearchKRoomActivity;
import com.quavovo.hsing.adapter.ArrayWheelAdapter;
import com.quavovo.hsing.adapter.BannerPagerAdapter;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.model.Banner;
import com.quavovo.hsing.model.KTVCharmItem;
import com.quavovo.hsing.utils.ActivityNavigator;
import com.quavovo.hsing.utils.AppFlavor;
import com.quavovo.hsing.utils.BannerLoader;
import com.quavovo.hsing.utils.CharmRankManager;
import com.quavovo.hsing.utils.KRoomManager;
import com.quavovo.hsing.utils.AppPrefs;
import com.quavovo.hsing.utils.RTLSupportViewPager;
import com.quavovo.hsing.utils.ReversibleFragmentPagerAdapter;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.ScreenUtils;
import com.quavovo.hsing.utils.Analytics;
import com.quavovo.hsing.views.AutoScrollViewPager;
import com.quavovo.hsing.views.CirclePageIndicator;
import com.quavovo.hsing.views.HSingSwipeRefreshLayout;
import com.quavovo.hsing.views.KRoomHotCountryLayout;
import com.quavovo.hsing.views.ScrollLinearLayout;
import com.quavovo.hsing.views.SpaceTabLayout2;
import com.quavovo.hsing.views.ToastUtils;

import java.util.ArrayList;

/**
 * Implements many listener interfaces itself, so it is passed as `this` when registering; the
 * onClick, onPageScrolled and onPageScrollStateChanged callbacks do nothing.
 */
public class LiveSubFragment extends ReportingFragment implements EventBus.EventSubscriber,
                                                                  SwipeRefreshLayout.OnRefreshListener,
                                                                  AppBarLayout.OnOffsetChangedListener,
                                                                  CharmRankManager.CharmRankListener,
                                                                  View.OnClickListener,
                                                                  ViewPager.OnPageChangeListener,
                                                                  SpaceTabLayout2.OnTabClickListener {


    private View searchLayout;
    private AutoScrollViewPager adsViewPager;
    private CirclePageIndicator adsIndicator;
    private BannerPagerAdapter adsAdapter;
    private ArrayList<Banner> banners;
    private View adsBannerLayout;

    private HSingSwipeRefreshLayout swipeLayout;
    private AppBarLayout appBarLayout;
    private HotKRoomFragment kRoomFragment;
    private MyKroomFragment radioFragment;
    /**
     * Set true when a -50 event for this roomType arrives and cleared by onRefresh; with
     * dataLoaded it decides when the refresh spinner stops.
     */
    private boolean subRefreshDone;
    /**
     * Set true by any matching 518 banner event, whether or not it succeeded, so a failed load
     * still lets the spinner stop.
     */
    private boolean dataLoaded;
    private ScrollLinearLayout scrollLayout;
    /**
     * requestCode and requestMode hold the values sent with the last banner request; onEvent
     * compares them with msg.kind and msg.subType to drop banner results meant for other requests.
     */
    private int requestCode;
    private int requestMode;
    private ArrayList<Fragment> fragments;
    private SpaceTabLayout2 tabLayout;
    private KRoomHotCountryLayout hotCountryLayout;
    // 0: k-room, 1: radio
    private int roomType = 0;


    /**
     * 进去直播界面每隔5分钟刷一次
     */
    private void refreshIfStale() {
        // Each room type keeps its own timestamp key, so the k-room and radio pages age
        // independently.
        String key = "key_timestamp_kroom_page";
        if (roomType == 1) {
            key = "key_timestamp_radio_page";
        }
        long lastTime = AppPrefs.getInstance().getLong(key, 0L);
        long now = System.currentTimeMillis();
        // Example: if the stored time is 0 (as set by onFirstVisible), the difference is huge and
        // data loads; if it was stored 120000 ms ago, 120000 < 300000 and nothing loads. The
        // timestamp is written when requests are sent, not when their results arrive.
        if ((now - lastTime) >= 5 * 60 * 1000) {
            loadData();
            AppPrefs.getInstance().putLong(key, now);
        }
    }

    private void initAds() {
        adsBannerLayout = getView().findViewById(R.id.new_ads_banner_layout);
        adsViewPager = (AutoScrollViewPager) getView().findViewById(R.id.ads_viewpager);
        WindowManager wm = (WindowManager) HSingApplication.getInstance().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        // Width is a third of the screen minus 29.34dp; if that margin comes to 88px on a
        // 1080px-wide screen, widthMi = (1080 - 88) / 3 = 330 and the pager is 330px plus 16dp
        // tall.
        int widthMi = (dm.widthPixels - ScreenUtils.dipToPx(29.34F)) / 3;
        ViewGroup.LayoutParams paramsVp = adsViewPager.getLayoutParams();
        paramsVp.height = widthMi + ScreenUtils.dipToPx(16.0F);
        adsViewPager.setLayoutParams(paramsVp);
        adsIndicator = (CirclePageIndicator) getView().findViewById(R.id.ads_viewpagerindicator);
        banners = new ArrayList<>();
        // The adapter wraps this same banners list, which onEvent later clears and refills in
        // place, so the pager sees new banners without a new adapter.
        adsAdapter = new BannerPagerAdapter(banners);
        adsViewPager.setAdapter(adsAdapter);
        adsIndicator.setViewPager(adsViewPager);
        adsViewPager.setOnPageClickListener(new AutoScrollViewPager.OnPageClickListener() {

            @Override
            public void onPageClick(AutoScrollViewPager viewPager, int position) {
                // position indexes the banners list directly; when goToAppUrl returns false, the
                // banner opens in the web activity with its name as the title and its link as the
                // URL.
                Banner banner = banners.get(position);
                if (!banner.goToAppUrl()) {
                    Intent intent = new Intent(getContext(),
                                               ActivityWebActivity.class);
                    intent.putExtra("extra_object", banner);
                    intent.putExtra("actionbar_title", banner.mName);
                    intent.putExtra("base_webview_url", banner.mLink);
                    intent.putExtra("isNoShowBottomTool", true);
                    ActivityNavigator.startActivitySafely(getContext(), intent);
                }
            }
        });
        // Started here with 5000 and started again with the same value after each successful,
        // non-empty banner load.
        adsViewPager.startAutoScroll(5000);
    }

    private void initViewPager() {

        tabLayout = (SpaceTabLayout2) getView().findViewById(R.id.tab_layout);
        // Tab order matches the fragments list order (index 0 is the hot tab, index 1 the my-room
        // tab), so onTabSelected and onPageSelected can pass positions straight across and keep
        // the tabs and pager in step.
        String[] tabs =
                new String[]{ResourceManager.getInstance().getString(R.string.hot_music),
                             ResourceManager.getInstance().getString(R.string.my_room)};
        ArrayWheelAdapter adapter = new ArrayWheelAdapter(tabs, R.dimen.line_172px);
        tabLayout.setStyle(3);
        tabLayout.setAdapter(adapter);
        tabLayout.setOnTabClickListener(this);

        mViewPager = (RTLSupportViewPager) getView().findViewById(R.id.live_view_pager);
        kRoomFragment = new HotKRoomFragment();
        radioFragment = new MyKroomFragment();
        Bundle bundle = new Bundle();
        // Each child fragment gets the current roomType in its own argument bundle, so roomType
        // must already be read from the arguments before this runs.
        bundle.putInt("extra_type_room", roomType);
        kRoomFragment.setArguments(bundle);
        Bundle bundle2 = new Bundle();
        bundle2.putInt("extra_room_type", roomType);
        radioFragment.setArguments(bundle2);
        fragments = new ArrayList<>();
        fragments.add(kRoomFragment);
        fragments.add(radioFragment);
        // Uses the child fragment manager because the two pages are nested inside this fragment.
        mViewPager.setAdapter(new ReversibleFragmentPagerAdapter(getChildFragmentManager(), fragments));
        mViewPager.addOnPageChangeListener(this);
        mViewPager.setCurrentItem(0);


    }

    private void initHotCountry() {
        hotCountryLayout = (KRoomHotCountryLayout) getView().findViewById(R.id.hot_country_layout);
        // Only under this flavor check is the layout made visible and typed; otherwise it keeps
        // the visibility set in the layout, and loadData skips the hot-country request too.
        if (AppFlavor.isGosing()) {
            hotCountryLayout.setVisibility(View.VISIBLE);
            hotCountryLayout.setType(roomType);
        }

    }

    private void initScrollLayout() {
        scrollLayout = (ScrollLinearLayout) getView().findViewById(R.id.scroll_rl);
    }

    private void initViews() {
        appBarLayout = (AppBarLayout) getView().findViewById(R.id.app_bar_layout);
        appBarLayout.addOnOffsetChangedListener(this);
        swipeLayout = (HSingSwipeRefreshLayout) getView().findViewById(R.id.swipe_layout);
        swipeLayout.setOnRefreshListener(this);
        TextView searchHint = (TextView) getView().findViewById(R.id.search_hint);
        // The search hint text follows roomType: the k-room string for 0, the talk-room string
        // otherwise.
        if (roomType == 0) {
            searchHint.setText(ResourceManager.getInstance().getString(R.string.search_k_room));
        } else {
            searchHint.setText(ResourceManager.getInstance().getString(R.string.search_talk_room));
        }
        searchLayout = getView().findViewById(R.id.search_layout);
        searchLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), SearchKRoomActivity.class);
                // The search screen receives 1 for k-room and 2 for radio; only the radio path
                // also reports an analytics event.
                if (roomType == 0) {
                    intent.putExtra("extra_type_search", 1);
                } else {
                    intent.putExtra("extra_type_search", 2);
                    Analytics.reportTypedEvent("radio_search", "");
                }

                startActivity(intent);
            }
        });
        // Builds the subviews in this order; initViewPager creates kRoomFragment, which loadData
        // null-checks, so a load before this point skips the room request.
        initAds();
        initScrollLayout();
        initViewPager();
        initHotCountry();

    }


    public void loadData() {
        // These request values are echoed back in the 518 event and checked there; the mode is 16
        // for k-room and 64 for radio.
        requestCode = 5;
        if (roomType == 0) {
            requestMode = 16;
        } else {
            requestMode = 64;
        }
        // the result comes back as event 518
        BannerLoader.loadBannersAsync(requestCode,
                                      requestMode,
                                      518);
        // Passes true for radio; the answer arrives in onResult, which filters by room type.
        CharmRankManager.getInstance()
                .requestCharmRank(roomType == 1);
        if (kRoomFragment != null) {
            kRoomFragment.requestRooms();
        }
        if (AppFlavor.isGosing()) {
            KRoomManager.getInstance().requestHotCountries(roomType);
        }


    }


    public void startAutoScroll() {

        if (scrollLayout != null)
            scrollLayout.startAnimations();

    }

    public void pauseAutoScroll() {

        if (scrollLayout != null)
            scrollLayout.stop();
    }

    public void resetScroll() {
        if (scrollLayout != null)
            scrollLayout.refresh();
    }


    @Override
    public void onRefresh() {
        // Clears both completion flags so the spinner waits for fresh banner and room-list
        // results, not ones left from an earlier load.
        dataLoaded = false;
        subRefreshDone = false;
        loadData();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // roomType stays 0 until read here; it is read before initViews so that every view setup
        // and request uses the right type.
        Bundle bundle = getArguments();
        if (bundle != null) {
            roomType = bundle.getInt("extra_type_room", 0);
        }
        // Listens for banner results (518), room-list completion (-50) and hot-country results
        // (6130); onDestroy unregisters this.
        EventBus.getInstance()
                .register(this,
                          new int[]{518,
                                    -50,
                                    6130,});
        CharmRankManager.getInstance().addListener(this);
        initViews();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_live_sub, container, false);

    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getInstance().unregister(this);
        CharmRankManager.getInstance().removeListener(this);
        // appBarLayout was set in initViews, which runs in onActivityCreated.
        appBarLayout.removeOnOffsetChangedListener(this);
    }

    @Override
    protected void onFirstVisible() {
        super.onFirstVisible();
        String key = "key_timestamp_kroom_page";
        if (roomType == 1) {
            key = "key_timestamp_radio_page";
        }
        // Zeroing the timestamp makes the next refreshIfStale call load data regardless of when it
        // last ran.
        AppPrefs.getInstance().putLong(key, 0L);
    }

    @Override
    public void onPageSelected(int position) {
        tabLayout.setCurrentItem(position);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes on resume only while the user-visible hint is set, so hidden pages in a pager
        // don't load.
        boolean isVisible = getUserVisibleHint();
        if (isVisible) {
            refreshIfStale();
        }
    }


    @Override
    protected void onVisibleChanged(boolean isVisibleToUser) {
        super.onVisibleChanged(isVisibleToUser);
        if (isVisibleToUser) {
            startAutoScroll();
            refreshIfStale();
        } else {
            pauseAutoScroll();
        }
    }


    @Override
    protected void reportPageIn() {
        if (roomType == 0) {
            Analytics.reportEvent(100126);
        }

    }

    @Override
    protected void reportPageOut() {
        if (roomType == 0) {
            Analytics.reportEvent(100127);
        }
    }


    // AppBarLayout.OnOffsetChangedListener
    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        // Pull-to-refresh works only when the app bar is fully expanded (offset 0); while it is
        // collapsed, refresh is disabled unless a refresh is already running, so a spinner in
        // progress is not cut off.
        if (verticalOffset == 0) {
            swipeLayout.setEnabled(true);
        } else {
            if (!swipeLayout.isRefreshing()) {
                swipeLayout.setEnabled(false);
            }
        }

    }

    @Override
    public void onEvent(EventBus.EventMessage msg) {

        // Drops events that arrive after the activity is gone or finishing, or after this fragment
        // is detached, since the handlers below touch views and show toasts.
        if (getActivity() == null || getActivity().isFinishing() || isDetached()) {
            return;
        }

        switch (msg.code) {
            // banners loaded
            case 518: {
                int bannerType = msg.kind;
                // A banner result with a different kind or subType belongs to another request and
                // is ignored.
                if (bannerType != requestCode || msg.subType != requestMode)
                    break;

                dataLoaded = true;
                if (msg.success) {
                    banners.clear();
                    ArrayList<Banner> list = (ArrayList<Banner>) msg.data;
                    banners.addAll(list);


                    if (banners.isEmpty()) {
                        adsBannerLayout.setVisibility(View.GONE);
                    } else {
                        adsBannerLayout.setVisibility(View.VISIBLE);
                        // Setting the adapter again and rebinding the indicator makes the pager
                        // rebuild its pages and dots for the refilled list.
                        adsViewPager.setAdapter(adsAdapter);
                        adsIndicator.setViewPager(adsViewPager);
                        adsIndicator.requestLayout();
                        // Moves back to the first page without animation, only when there is more
                        // than one page.
                        if (adsAdapter.getCount() > 1) {
                            adsViewPager.setCurrentItem(0, false);
                        }
                        adsViewPager.startAutoScroll(5000);
                    }
                }
                if (msg.netInvalid) {
                    ToastUtils.showText(getActivity(),
                                         ResourceManager.getInstance().getString(R.string.net_is_invalid_tip));
                }
                // Example: if the banner result comes first, dataLoaded is true but subRefreshDone
                // is false and the spinner keeps going; when the -50 event for this type then
                // arrives, both are true and it stops.
                if (dataLoaded && subRefreshDone) {
                    swipeLayout.setRefreshing(false);

                }
                break;
            }
            // room list request finished
            case -50: {
                // msg.extra carries the room type whose list finished; results for the other type
                // don't count toward this page's refresh.
                int mode = (Integer) msg.extra;
                if (mode == roomType) {
                    subRefreshDone = true;
                    if (dataLoaded && subRefreshDone) {
                        swipeLayout.setRefreshing(false);
                    }
                }
                break;
            }
            // hot country request finished
            case 6130: {
                // msg.tag carries the room type; the list is shown only on success for this page's
                // type.
                int type = (Integer) msg.tag;
                if (type == roomType && msg.success) {
                    ArrayList list = (ArrayList) msg.data;
                    hotCountryLayout.setHotCountries(list);
                }
                break;
            }
        }
    }

    @Override
    public void onClick(View view) {

    }


    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    // CharmRankManager.CharmRankListener
    @Override
    public void onResult(boolean success, ArrayList<KTVCharmItem> list, Object object) {

        // The callback is shared by every listener, so results tagged with another room type are
        // ignored.
        int type = (Integer) object;
        if (roomType != type)
            return;
        if (success) {
            scrollLayout.setData(list);
            scrollLayout.setVisibility(View.VISIBLE);
            // The data is set right away, but the strip is reset and restarted only when this
            // fragment is attached and visible; otherwise onVisibleChanged starts it later.
            if (isAdded() && getUserVisibleHint()) {
                resetScroll();
                startAutoScroll();
            }
        }
    }

    @Override
    public void onTabSelected(int position) {
        // A tab click moves the pager; onPageSelected then moves the tab highlight back, so both
        // stay on the same index.
        mViewPager.setCurrentItem(position);
    }

}
