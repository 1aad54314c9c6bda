package com.quavovo.hsing.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.fragment.ClanFragment;
import com.quavovo.hsing.fragment.HomeFragment;
import com.quavovo.hsing.fragment.LiveFragment;
import com.quavovo.hsing.fragment.MeFragment;
import com.quavovo.hsing.fragment.MessageListFragment;
import com.quavovo.hsing.fragment.RankPagerFragment;
import com.quavovo.hsing.fragment.RecommendFragment;
import com.quavovo.hsing.model.AdsPage;
import com.quavovo.hsing.model.TabKtv;
import com.quavovo.hsing.request.GetAdListTask;
import com.quavovo.hsing.request.PortraitUploadTask;
import com.quavovo.hsing.request.ThreadPoolManager;
import com.quavovo.hsing.utils.KRoomHandler;
import com.quavovo.hsing.utils.ApiConfig;
import com.quavovo.hsing.utils.ActivityNavigator;
import com.quavovo.hsing.utils.Analytics;
import com.quavovo.hsing.utils.AppPrefs;
import com.quavovo.hsing.utils.LiveAnchorFocus;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.ReversibleFragmentPagerAdapter;
import com.quavovo.hsing.utils.ScreenUtils;
import com.quavovo.hsing.utils.ToolbarHelper;
import com.quavovo.hsing.views.BottomTab;
import com.quavovo.hsing.views.MenuBarLayout;
import com.quavovo.hsing.views.NoSmoothViewPager;
import com.quavovo.hsing.views.SegmentedGroup;

import java.util.ArrayList;

/**
 * The main screen after login: a BottomTab over the pages home feed, recommendations, live rooms,
 * ranks, messages and me, and a sing button in the gap the tab row leaves before its third tab.
 * The Live tab's title holds a segment for each of the configure's ktvTabs: K live (the live
 * rooms) and, when family.familyTab is 1, Clan (the clan page, which has no tab of its own).
 * Extras: extra_is_show_ad (show the current splash ad), tab_discover with extra_share_users and
 * extra_is_mv (a work was just published: home page with the upload bar), tab_kroom (live page),
 * need_upload_portrait (upload the head photo chosen at sign-up).
 */
public class MainActivity extends BasicActivity implements BottomTab.OnTabSelectedListener,
        ViewPager.OnPageChangeListener, MenuBarLayout.OnMenuItemClickListener {

    private static final int TAB_HOME = 0;
    private static final int TAB_LIVE = 2;
    /** The clan page, shown by the Live tab's Clan segment. */
    private static final int PAGE_CLAN = 6;
    private static final int[] TAB_TITLES = {R.string.act_tab_home, R.string.act_tab_recommend, R.string.act_tab_live,
            R.string.act_tab_rank, R.string.act_tab_message, R.string.act_tab_me};

    private NoSmoothViewPager viewPager;
    private BottomTab bottomTab;
    private HomeFragment homeFragment;
    private MenuBarLayout menuBar;
    private SegmentedGroup ktvSegments;
    /** Upload result waiting for the home page's views (tab_discover). */
    private Bundle pendingUploadData;

    private final LiveAnchorFocus.OnFocusChangedListener focusListener = new LiveAnchorFocus.OnFocusChangedListener() {
        @Override
        public void onFocusChanged() {
            invalidateOptionsMenu();
        }
    };

    private final Runnable deliverUpload = new Runnable() {
        @Override
        public void run() {
            if (pendingUploadData == null || isFinishing()) {
                return;
            }
            // The home page builds its upload bar with its view; until then this waits.
            if (homeFragment.getView() == null) {
                viewPager.postDelayed(this, 100);
                return;
            }
            homeFragment.onUploadResult(pendingUploadData);
            pendingUploadData = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ToolbarHelper.setTitleString(getToolbar(), this, getTabTitle(TAB_HOME));
        // The room handler listens for "enter a room" (6601) from every screen from now on.
        KRoomHandler.getInstance();

        homeFragment = new HomeFragment();
        ArrayList<Fragment> pages = new ArrayList<Fragment>();
        pages.add(homeFragment);
        pages.add(RecommendFragment.newInstance(true));
        pages.add(new LiveFragment());
        pages.add(new RankPagerFragment());
        pages.add(new MessageListFragment());
        pages.add(new MeFragment());
        pages.add(new ClanFragment());
        viewPager = (NoSmoothViewPager) findViewById(R.id.main_view_pager);
        viewPager.setAdapter(new ReversibleFragmentPagerAdapter(getSupportFragmentManager(), pages));
        viewPager.setOffscreenPageLimit(pages.size());
        viewPager.addOnPageChangeListener(this);

        bottomTab = (BottomTab) findViewById(R.id.main_bottom_tab);
        bottomTab.setOnTabClickListener(this);
        bottomTab.setAdapter(new BottomTab.TabAdapter() {
            @Override
            public int getCount() {
                return TAB_TITLES.length;
            }

            @Override
            public CharSequence getTitle(int position) {
                return getTabTitle(position);
            }

            @Override
            public int getIconRes(int position) {
                return 0;
            }

            @Override
            public boolean hasItems() {
                return true;
            }
        });
        bottomTab.setCurrentItem(TAB_HOME);
        initSingButton();
        initKtvSegments();

        handleIntent(getIntent());
        if (getIntent().getBooleanExtra("extra_is_show_ad", false)) {
            showAd();
        }
        if (getIntent().getBooleanExtra("need_upload_portrait", false)) {
            ThreadPoolManager.getInstance().executeLong(new PortraitUploadTask());
        }
        openPendingPage();
    }

    /**
     * The tab row leaves a gap of a fifth of the screen before its third tab; the sing button sits
     * there and opens the song library.
     */
    private void initSingButton() {
        int screenWidth = ScreenUtils.getScreenWidth();
        int gapWidth = screenWidth / 5;
        int tabWidth = (screenWidth - gapWidth) / TAB_TITLES.length;
        TextView singButton = (TextView) findViewById(R.id.main_sing_btn);
        singButton.setText(ResourceManager.getInstance().getString(R.string.act_sing));
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) singButton.getLayoutParams();
        params.width = gapWidth;
        params.setMarginStart(tabWidth * 2);
        singButton.setLayoutParams(params);
        singButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityNavigator.startActivitySafely(MainActivity.this, new Intent(MainActivity.this, HotMusicActivity.class));
            }
        });
    }

    /**
     * The Live tab's segments, one a TabKtv (its text, and its mSegGroupId as the button's id), in
     * the title bar while the live rooms or the clan page show.
     */
    private void initKtvSegments() {
        ktvSegments = new SegmentedGroup(this);
        ktvSegments.setOrientation(LinearLayout.HORIZONTAL);
        for (TabKtv tab : Analytics.getConfig().ktvTabs) {
            RadioButton radioButton = (RadioButton) getLayoutInflater().inflate(R.layout.radio_button_item_medal, ktvSegments, false);
            radioButton.setLayoutParams(new RadioGroup.LayoutParams(ScreenUtils.dipToPx(getApplicationContext(), 90.0F), LinearLayout.LayoutParams.WRAP_CONTENT));
            radioButton.setId(tab.mSegGroupId);
            radioButton.setText(tab.mTitle);
            ktvSegments.addView(radioButton);
        }
        ktvSegments.check(R.id.ktv_kroom);
        ktvSegments.refreshChildren();
        ktvSegments.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                viewPager.setCurrentItem(checkedId == R.id.ktv_clan ? PAGE_CLAN : TAB_LIVE);
            }
        });
        ktvSegments.setVisibility(View.GONE);
        getToolbar().addView(ktvSegments, new Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    private String getTabTitle(int index) {
        return ResourceManager.getInstance().getString(TAB_TITLES[index]);
    }

    private void handleIntent(Intent intent) {
        if (intent.getBooleanExtra("tab_discover", false)) {
            selectTab(TAB_HOME);
            pendingUploadData = intent.getExtras();
            viewPager.post(deliverUpload);
        } else if (intent.getBooleanExtra("tab_kroom", false)) {
            ktvSegments.check(R.id.ktv_kroom);
            selectTab(TAB_LIVE);
        }
    }

    /**
     * Shows the cached ad marked for showing when its time window includes now, then refreshes
     * the ad cache for the next start.
     */
    private void showAd() {
        long now = System.currentTimeMillis();
        ArrayList<AdsPage> ads = AdsPage.parseAdPagesFromJson(AppPrefs.getInstance().getSavedAdsInfo());
        for (AdsPage ad : ads) {
            if (ad.show && now >= ad.starttime && now <= ad.endtime) {
                Intent intent = new Intent(this, AdsActivity.class);
                intent.putExtra("extra_ad", ad);
                startActivity(intent);
                break;
            }
        }
        ThreadPoolManager.getInstance().executeShort(new GetAdListTask());
    }

    /**
     * A push or link opened while logged out stored the screen to open; it opens now.
     */
    private void openPendingPage() {
        String controller = HSingApplication.getInstance().getName();
        Intent launchIntent = HSingApplication.getInstance().getLaunchIntent();
        if (controller != null && launchIntent != null) {
            HSingApplication.getInstance().setName(null);
            HSingApplication.getInstance().setLaunchIntent(null);
            ActivityNavigator.startActivityByName(this, controller, launchIntent);
        }
    }

    private void selectTab(int index) {
        viewPager.setCurrentItem(index);
        bottomTab.setCurrentItem(index);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
        openPendingPage();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Asks which followed anchors are live; the answer updates the in-show button.
        LiveAnchorFocus.getInstance().focusAnchor(focusListener);
    }

    @Override
    protected void onDestroy() {
        LiveAnchorFocus.getInstance().clearListener();
        if (viewPager != null) {
            viewPager.removeCallbacks(deliverUpload);
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        moveToBack();
    }

    /**
     * The title bar buttons are built once per menu; the shown page makes its own button
     * visible in its onPrepareOptionsMenu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        if (menuBar != null) {
            getToolbar().removeView(menuBar);
        }
        menuBar = ToolbarHelper.addMenuView(getToolbar(), menu, this);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (menuBar != null) {
            for (int i = 0; i < menuBar.getChildCount(); i++) {
                menuBar.getChildAt(i).setVisibility(View.GONE);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onMenuItemClick(int id) {
        if (id == R.id.menu_in_show) {
            LiveAnchorFocus.setFocusing(focusListener, false);
            ActivityNavigator.startActivitySafely(this, new Intent(this, LiveNoticeActivity.class));
        } else if (id == R.id.menu_friends) {
            ActivityNavigator.startActivitySafely(this, new Intent(this, SearchFriendActivity.class));
        } else if (id == R.id.menu_task) {
            Intent intent = new Intent(this, BaseWebViewActivity.class);
            intent.putExtra("base_webview_url", ApiConfig.taskUrl);
            startActivity(intent);
        }
    }

    @Override
    public void onTabSelected(int index) {
        viewPager.setCurrentItem(index == TAB_LIVE && ktvSegments.getCheckedRadioButtonId() == R.id.ktv_clan ? PAGE_CLAN : index);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        boolean live = position == TAB_LIVE || position == PAGE_CLAN;
        bottomTab.setCurrentItem(live ? TAB_LIVE : position);
        ToolbarHelper.setTitleText(getToolbar(), live ? "" : getTabTitle(position));
        ktvSegments.setVisibility(live ? View.VISIBLE : View.GONE);
        invalidateOptionsMenu();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
