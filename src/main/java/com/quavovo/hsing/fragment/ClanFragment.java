/*
 * Runs the clan screen, which has an auto-scrolling banner carousel, a card for the user's own
 * clan, and a tabbed pager of ClanRankFragment rank lists. onActivityCreated registers for three
 * event codes, builds the popup handler, and then calls initViews, which wires every view and
 * builds the rank pager. Data does not come back from the calls in refreshData; it arrives later
 * through onEvent (the banner list, the user's clan, and an anchor flag). Each tab view, its tag,
 * its tabViews index and its pager page share one position, so these four must stay in the same
 * order.
 */
package com.quavovo.hsing.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.cwj.hsing.R;
import com.google.android.material.appbar.AppBarLayout;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.activity.ActivityWebActivity;
import com.quavovo.hsing.activity.BaseWebViewActivity;
import com.quavovo.hsing.activity.ClanSpaceActivity;
import com.quavovo.hsing.activity.SearchClanActivity;
import com.quavovo.hsing.adapter.BannerPagerAdapter;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.model.Banner;
import com.quavovo.hsing.model.Clan;
import com.quavovo.hsing.model.ClanRankItem;
import com.quavovo.hsing.utils.ActivityNavigator;
import com.quavovo.hsing.utils.Analytics;
import com.quavovo.hsing.utils.ApiConfig;
import com.quavovo.hsing.utils.FamilyApi;
import com.quavovo.hsing.utils.LiveAnchorFocus;
import com.quavovo.hsing.utils.http.NetworkMonitor;
import com.quavovo.hsing.utils.PopupDialogManager;
import com.quavovo.hsing.utils.AppPrefs;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.ReversibleFragmentPagerAdapter;
import com.quavovo.hsing.utils.ScreenUtils;
import com.quavovo.hsing.views.AutoScrollViewPager;
import com.quavovo.hsing.views.CirclePageIndicator;
import com.quavovo.hsing.views.HSingSwipeRefreshLayout;
import com.quavovo.hsing.views.ToastUtils;

import java.util.ArrayList;
import java.util.Locale;

public class ClanFragment extends LazyFragment implements ViewPager.OnPageChangeListener, EventBus.EventSubscriber, SwipeRefreshLayout.OnRefreshListener, AppBarLayout.OnOffsetChangedListener, View.OnClickListener {

    /**
     * Container for the banner carousel; onEvent hides it when a successful banner event brings an
     * empty list.
     */
    private View adsLayout;

    private CirclePageIndicator bannerIndicator;

    private BannerPagerAdapter bannerAdapter;

    /**
     * The same list object is handed to bannerAdapter, so onEvent refills it in place rather than
     * replacing it.
     */
    private ArrayList<Banner> banners;

    private AutoScrollViewPager adsPager;


    /**
     * Cleared by a pull-to-refresh and set when a banner event arrives, so it gates stopping the
     * refresh spinner.
     */
    private boolean bannersLoaded;


    private HSingSwipeRefreshLayout swipeLayout;

    private View searchLayout;

    private AppBarLayout appBarLayout;

    private ClanRankFragment weeklyFragment;

    private ClanRankFragment monthlyFragment;

    private ClanRankFragment newestFragment;

    /**
     * Rank types enabled by config, in the fixed order weekly (1), monthly (2), newest (3).
     */
    private ArrayList<ClanRankItem> rankItems;

    /**
     * Pager pages, appended in the same order as rankItems, so page i shows rankItems[i].
     */
    private ArrayList<Fragment> rankFragments;

    /**
     * Visible tab views in pager order, so index i is the tab for page i; onPageSelected depends
     * on that match.
     */
    private ArrayList<TextView> tabViews = new ArrayList<>();

    private TextView weeklyTab;

    private TextView monthlyTab;

    private TextView newestTab;

    private ViewPager rankPager;

    private RelativeLayout myClanLayout;

    private ImageView myClanAvatar;

    private TextView myClanName;

    private TextView myClanDesc;

    /**
     * Set after opening the user's clan space, so the next visible onResume reloads the clan once
     * and then clears it.
     */
    private boolean needRefreshOnResume;

    private RelativeLayout questionLayout;

    private TextView newDataTag;

    /**
     * Last clan delivered by event 6801; the my-clan click reads its fid.
     */
    private Clan myClan;

    /**
     * last_sid of the clan now shown; written to prefs when the card is clicked so the new-data
     * tag can compare against it later.
     */
    private int newestSongId = 0;



    /**
     * Created in onActivityCreated; a message with what == 1 shows the in-show popup.
     */
    private Handler handler;

    /**
     * Each add*Fragment method passes its rank type through the "extra_rank_type" argument (here
     * 2) and appends the page, so page order follows call order.
     */
    private void addMonthlyFragment()
    {
        monthlyFragment = new ClanRankFragment();

        Bundle args = new Bundle();
        args.putInt("extra_rank_type", 2);
        monthlyFragment.setArguments(args);

        rankFragments.add(monthlyFragment);
    }

    private void addNewestFragment()
    {
        newestFragment = new ClanRankFragment();

        Bundle args = new Bundle();
        args.putInt("extra_rank_type", 3);
        newestFragment.setArguments(args);

        rankFragments.add(newestFragment);
    }

    private void addWeeklyFragment()
    {
        weeklyFragment = new ClanRankFragment();

        Bundle args = new Bundle();
        args.putInt("extra_rank_type", 1);
        weeklyFragment.setArguments(args);

        rankFragments.add(weeklyFragment);
    }

    /**
     * Sizes the banner pager from the screen width, then attaches an initially empty adapter that
     * is filled later by onEvent.
     */
    private void initAds()
    {
        adsLayout = getView().findViewById(R.id.new_ads_banner_layout);

        adsPager = (AutoScrollViewPager) getView().findViewById(R.id.ads_viewpager);
        WindowManager wm = (WindowManager) HSingApplication.getInstance().getSystemService(Activity.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        // Height is a third of the width left after a 29.34dp margin, plus 16dp. For example, with
        // a 1080px screen and dipToPx(29.34f) = 88, (1080 - 88) / 3 = 330 by integer division, and
        // adding 48px for 16dp gives 378.
        int width = (outMetrics.widthPixels - ScreenUtils.dipToPx(29.34f)) / 3;
        ViewGroup.LayoutParams params = adsPager.getLayoutParams();
        params.height = width + ScreenUtils.dipToPx(16.0f);
        adsPager.setLayoutParams(params);

        bannerIndicator = (CirclePageIndicator) getView().findViewById(R.id.ads_viewpagerindicator);
        banners = new ArrayList<>();
        bannerAdapter = new BannerPagerAdapter(banners);
        adsPager.setAdapter(bannerAdapter);
        bannerIndicator.setViewPager(adsPager);

        adsPager.setOnPageClickListener(new AutoScrollViewPager.OnPageClickListener() {

            @Override
            public void onPageClick(AutoScrollViewPager pager, int index) {
                // The index comes from the pager and is read straight from the shared banners
                // list.
                Banner banner = banners.get(index);
                // When goToAppUrl returns false, the banner is opened as a web page titled with
                // its name, with the bottom tool hidden.
                boolean appJump = banner.goToAppUrl();
                if (!appJump) {
                    Intent intent = new Intent(getContext(), ActivityWebActivity.class);
                    intent.putExtra("extra_object", banner);
                    intent.putExtra("actionbar_title", banner.mName);
                    intent.putExtra("base_webview_url", banner.mLink);
                    intent.putExtra("isNoShowBottomTool", true);
                    ActivityNavigator.startActivitySafely(getContext(), intent);
                }
            }
        });
        // Scrolling starts here on the empty adapter and is restarted with the same 5000 value
        // once banners arrive.
        adsPager.startAutoScroll(5000);

    }

    /**
     * Sets the tab labels and click listeners. The tags the click handler reads are assigned later
     * in setupRankPager, so that method must follow this one.
     */
    private void initRankTabs()
    {
        weeklyTab = (TextView) getView().findViewById(R.id.rank_weekly);
        weeklyTab.setText(ResourceManager.getInstance().getString(R.string.rank_week));

        monthlyTab = (TextView) getView().findViewById(R.id.rank_monthly);
        monthlyTab.setText(ResourceManager.getInstance().getString(R.string.rank_month));

        newestTab = (TextView) getView().findViewById(R.id.rank_newest);
        newestTab.setText(ResourceManager.getInstance().getString(R.string.new_song_list));

        questionLayout = (RelativeLayout) getView().findViewById(R.id.question_rl);
        monthlyTab.setOnClickListener(this);
        newestTab.setOnClickListener(this);
        weeklyTab.setOnClickListener(this);
        questionLayout.setOnClickListener(this);

    }

    /**
     * Looks up the own-clan card views; onEvent fills them once clan data arrives.
     */
    private void initMyClan()
    {
        TextView myClanText = (TextView) getView().findViewById(R.id.my_clan);
        myClanText.setText(ResourceManager.getInstance().getString(R.string.my_clan));

        myClanLayout = (RelativeLayout) getView().findViewById(R.id.my_clan_rl);
        myClanAvatar = (ImageView) getView().findViewById(R.id.my_clan_avatar);
        myClanName = (TextView) getView().findViewById(R.id.my_clan_name);
        myClanDesc = (TextView) getView().findViewById(R.id.my_clan_desc);

        newDataTag = (TextView) getView().findViewById(R.id.new_data_tag);
        newDataTag.setText(ResourceManager.getInstance().getString(R.string.new_data));

        myClanLayout.setOnClickListener(this);

    }

    /**
     * Order matters: setupRankPager reads the tab fields set by initRankTabs, so initRankTabs has
     * to run first.
     */
    private void initViews()
    {
        // appbar layout
        appBarLayout = (AppBarLayout) getView().findViewById(R.id.app_bar_layout);
        appBarLayout.addOnOffsetChangedListener(this);

        swipeLayout = (HSingSwipeRefreshLayout) getView().findViewById(R.id.swipe_layout);
        swipeLayout.setOnRefreshListener(this);


        TextView tv = (TextView) getView().findViewById(R.id.tv_search_clan);
        tv.setText(ResourceManager.getInstance().getString(R.string.search_clan));

        searchLayout = getView().findViewById(R.id.search_layout);
        searchLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), SearchClanActivity.class);
                startActivity(intent);
            }
        });


        initAds();

        initMyClan();

        initRankTabs();

        setupRankPager();

    }

    /**
     * Builds the tabs and pages from the config flags. For example, with weekly off and monthly
     * and newest on, rankItems holds types [2, 3]. monthlyTab then gets tag 0 and newestTab tag 1,
     * tabViews is [monthly, newest], the pages are [monthly, newest], and the weekly tab stays
     * hidden.
     */
    private void setupRankPager()
    {
        rankItems = new ArrayList<>();
        // Cleared because the tab list is a field that outlives this call, so stale tabs would
        // otherwise shift the indices.
        tabViews.clear();

        if (Analytics.getConfig().hotFamilyWeekly) {
            ClanRankItem weeklyItem = new ClanRankItem();
            weeklyItem.type = 1;
            weeklyItem.name = ResourceManager.getInstance().getString(R.string.rank_week);
            rankItems.add(weeklyItem);
        }

        if (Analytics.getConfig().hotFamilyMonthly) {
            ClanRankItem monthlyItem = new ClanRankItem();
            monthlyItem.type = 2;
            monthlyItem.name = ResourceManager.getInstance().getString(R.string.rank_month);
            rankItems.add(monthlyItem);
        }

        if (Analytics.getConfig().newFamily) {
            ClanRankItem newestItem = new ClanRankItem();
            newestItem.type = 3;
            newestItem.name =  ResourceManager.getInstance().getString(R.string.new_song_list);
            rankItems.add(newestItem);
        }

        final int itemCount = rankItems.size();
        // First pass: the loop index becomes each tab's tag, and the tab is added to tabViews,
        // which gives the pager page it selects.
        for (int i = 0; i < itemCount; i++)
        {
            ClanRankItem item = rankItems.get(i);
            switch (item.type)
            {
                case 1:
                    weeklyTab.setTag(i);
                    tabViews.add(weeklyTab);
                    break;
                case 2:
                    monthlyTab.setTag(i);
                    tabViews.add(monthlyTab);
                    break;
                case 3:
                    newestTab.setTag(i);
                    tabViews.add(newestTab);
                    break;
            }

        }

        rankFragments = new ArrayList<>();
        rankFragments.clear();

        // All tabs are hidden first, so only the types present in rankItems become visible in the
        // second pass.
        weeklyTab.setVisibility(View.GONE);
        monthlyTab.setVisibility(View.GONE);
        newestTab.setVisibility(View.GONE);
        for (int i = 0; i < rankItems.size(); i++) {
            ClanRankItem item = rankItems.get(i);
            switch (item.type) {
                case 1:
                    weeklyTab.setVisibility(View.VISIBLE);
                    weeklyTab.setText(item.name);
                    addWeeklyFragment();
                    break;
                case 2:
                    monthlyTab.setVisibility(View.VISIBLE);
                    monthlyTab.setText(item.name);
                    addMonthlyFragment();
                    break;
                case 3:
                    newestTab.setVisibility(View.VISIBLE);
                    newestTab.setText(item.name);
                    addNewestFragment();
                    break;
                default:
                    break;
            }
        }

        rankPager = (ViewPager) getView().findViewById(R.id.clan_view_pager);
        rankPager.setOnPageChangeListener(this);

        // The limit equals the page count, so every rank page stays alive while the user swipes
        // between them.
        rankPager.setOffscreenPageLimit(rankFragments.size());
        rankPager.setAdapter(new ReversibleFragmentPagerAdapter(getChildFragmentManager(), rankFragments));

        // Marks the first tab active, matching the pager's initial page 0.
        tabViews.get(0).setActivated(true);
    }

    /**
     * Reloads only the rank page now shown; the other pages keep their data. The activity list and
     * the user's clan load asynchronously, and their results arrive through onEvent.
     */
    public void refreshData() {
        ClanRankFragment fragment = (ClanRankFragment) rankFragments.get(rankPager.getCurrentItem());
        fragment.requestRank(true, true);

        if (NetworkMonitor.isNetworkConnected()) {
            FamilyApi.getInstance().loadActivityList();
            FamilyApi.getInstance().loadUidFamily();

            if (swipeLayout != null && !NetworkMonitor.isNetworkConnected()) {
                swipeLayout.setRefreshing(false);
            }
            return;
        }

        // When offline, a toast explains why, and the spinner is stopped here because no event
        // will come back to stop it.
        ToastUtils.showTextRes(HSingApplication.getInstance(), R.string.net_is_invalid_tip);
        swipeLayout.setRefreshing(false);
    }

    @Override
    public void onRefresh() {
        // Cleared before reloading so the spinner stays until the next banner event arrives.
        bannersLoaded = false;
        refreshData();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Subscribes to the codes handled in onEvent; onDestroy unregisters.
        EventBus.getInstance().register(this, new int[]{
                6805,
                6801,
                -10,
        });

        // what == 1 turns off LiveAnchorFocus.enabled and shows a popup near the top end, offset
        // 100dp by 65dp. The popup text is formatted with Locale.US from liveCount.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                if (msg.what == 1) {
                    LiveAnchorFocus.enabled = false;
                    PopupDialogManager.getInstance().showDialog(
                            getActivity(), Gravity.END | Gravity.TOP,
                            ScreenUtils.dipToPx(100.0f), ScreenUtils.dipToPx(65.0f),
                            5,
                            String.format(Locale.US, ResourceManager.getInstance().getString( R.string.inshow_d), LiveAnchorFocus.liveCount));
                }
            }
        };

        // Runs after the handler is created and after the event registration above.
        initViews();
    }

    @Override
    public void onClick(View v) {

        // Each rank tab's tag holds the pager index set in setupRankPager, so hidden tabs never
        // shift the mapping.
        switch (v.getId()) {
            case R.id.rank_weekly:
                rankPager.setCurrentItem((Integer) v.getTag());

                break;
            case R.id.rank_monthly:
                rankPager.setCurrentItem((Integer) v.getTag());

                break;
            case R.id.rank_newest:
                rankPager.setCurrentItem((Integer) v.getTag());

                break;
            // Opens the rule page at ApiConfig.familyListRuleUrl in the base web view.
            case R.id.question_rl:
                Intent intent = new Intent(HSingApplication.getInstance(), BaseWebViewActivity.class);
                intent.putExtra("base_webview_url", ApiConfig.familyListRuleUrl);
                ActivityNavigator.startActivitySafely(HSingApplication.getInstance(), intent);
                break;
            case R.id.my_clan_rl:
                // Saving the current last_sid first means that the next clan event shows the
                // new-data tag only if a newer song id has appeared.
                AppPrefs.getInstance().putInt2("key_my_clan_newest_song_id", newestSongId);

                intent = new Intent(getContext(), ClanSpaceActivity.class);
                intent.putExtra("extra_clan_id", myClan.fid);
                ActivityNavigator.startActivitySafely(HSingApplication.getInstance(), intent);

                // The clan may change while the space activity is open, so it is reloaded when
                // this screen resumes.
                needRefreshOnResume = true;
                break;
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that onPrepareOptionsMenu is called and can style the in-show menu item.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_clan, container, false);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Matches the register call in onActivityCreated.
        EventBus.getInstance().unregister(this);
    }

    @Override
    public void onPageScrollStateChanged(int index) {

    }

    @Override
    public void onPageScrolled(int index, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * Activates only the tab whose tabViews index equals the selected page and clears the others.
     */
    @Override
    public void onPageSelected(int index) {
        int size = tabViews.size();
        for (int i = 0; i < size; i++)
        {
            if (index == i)
            {
                tabViews.get(i).setActivated(true);
            }
            else
            {
                tabViews.get(i).setActivated(false);
            }
        }

    }


    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // The icon shows whether LiveAnchorFocus is currently focusing; optionsMenuListener
        // triggers this method again when that changes.
        View view = getCustomMenuItem(R.id.menu_in_show);
        view.setVisibility(View.VISIBLE);
        if (!LiveAnchorFocus.focusing) {
            view.setBackgroundResource(R.drawable.icn_in_show);
        } else {
            view.setBackgroundResource(R.drawable.icn_in_show_ur);
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        // Work is done only while the fragment is marked visible to the user.
        if (getUserVisibleHint()) {
            if (needRefreshOnResume) {
                FamilyApi.getInstance().loadUidFamily();
                needRefreshOnResume = false;
            }
            LiveAnchorFocus.getInstance().focusAnchor(optionsMenuListener);
        }

    }

    /**
     * When the fragment is hidden, pending popup messages are dropped so no popup appears
     * off-screen; when it is shown, the data reloads.
     */
    @Override
    protected void onVisibleChanged(boolean visible) {
        if (!visible) {
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
            }
        } else {
            refreshData();
        }
    }

    /**
     * Invalidating the menu makes the activity rerun onPrepareOptionsMenu, which picks the icon
     * again.
     */
    private LiveAnchorFocus.OnFocusChangedListener optionsMenuListener = new LiveAnchorFocus.OnFocusChangedListener() {
        @Override
        public void onFocusChanged() {
            getActivity().invalidateOptionsMenu();
        }
    };

    @Override
    public void onEvent(EventBus.EventMessage event) {
        switch (event.code) {
            case 6805:
                // Set on every banner event, success or not, so the check below stops the spinner
                // each time.
                bannersLoaded = true;

                if (event.success) {
                    banners.clear();
                    banners.addAll((ArrayList<Banner>) event.data);

                    if (banners.isEmpty()) {
                        adsLayout.setVisibility(View.GONE);
                    } else {
                        adsLayout.setVisibility(View.VISIBLE);
                        // The adapter and indicator are bound again so they pick up the refilled
                        // list.
                        adsPager.setAdapter(bannerAdapter);
                        bannerIndicator.setViewPager(adsPager);
                        bannerIndicator.requestLayout();
                        // Resets to the first page only when there is more than one banner.
                        if (bannerAdapter.getCount() > 1) {
                            adsPager.setCurrentItem(0, false);
                        }
                        adsPager.startAutoScroll(5000);
                    }
                }

                if (event.netInvalid) {
                    ToastUtils.showTextRes(getActivity(), R.string.net_is_invalid_tip);
                } 

                if (bannersLoaded) {
                    swipeLayout.setRefreshing(false);
                }

                break;

            case 6801:

                // A failed load leaves the card and myClan as they were.
                if (!event.success) {
                    break;
                }

                myClan = (Clan) event.arg;
                // A null clan or a fid of 0 hides the card.
                if (myClan == null || myClan.fid == 0)
                {
                    myClanLayout.setVisibility(View.GONE);

                }
                else
                {
                    ImageLoader.getInstance().displayImage(myClan.avatar, myClanAvatar, HSingApplication.optionsClanAvatar);
                    myClanName.setText(myClan.familyName);
                    if (TextUtils.isEmpty(myClan.description))
                    {
                        myClanDesc.setText(ResourceManager.getInstance().getString(R.string.clan_no_desc));
                    }
                    else
                    {
                        myClanDesc.setText(myClan.description);
                    }
                    myClanLayout.setVisibility(View.VISIBLE);

                    // Shows the tag when the stored id is lower than last_sid. For example, if 40
                    // is stored and last_sid is 42, the tag shows; after a click stores 42, the
                    // next event hides it.
                    newDataTag.setVisibility(
                        AppPrefs.getInstance().getInt("key_my_clan_newest_song_id", 0)
                                < myClan.last_sid
                      ? View.VISIBLE
                      : View.GONE
                    );
                    newestSongId = myClan.last_sid;
                }



                break;

            case -10:
                // The extra flag is cast to Boolean, so a null extra would fail on unboxing.
                boolean isAnchor = (Boolean) event.extra;

                if (isAnchor && getUserVisibleHint()) {
                    // Pending messages are removed before sending, so at most one popup message is
                    // queued; the delay is 0.
                    handler.removeCallbacksAndMessages(null);
                    handler.sendEmptyMessageDelayed(1, 0);
                }

                break;

            default:
                break;

        }
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        // Pull-to-refresh works only while the app bar is fully expanded (offset 0). It is not
        // disabled during a refresh that is already running, so the spinner is not cut off.
        if (verticalOffset == 0) {
            swipeLayout.setEnabled(true);
        } else {
            if (!swipeLayout.isRefreshing()) {
                swipeLayout.setEnabled(false);
            }
        }
    }
}
