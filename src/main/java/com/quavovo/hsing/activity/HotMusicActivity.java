/*
 * Entry screen for picking songs to sing. It has a toolbar search box, an ad banner carousel,
 * three shortcut buttons and a three-tab pager of SingSongListFragment instances for hot, chorus
 * and new songs (extra_from_type 1, 2 and 3). onCreate registers with EventBus for codes 6305 and
 * 3002 and then starts the banner load and a music info fetch. A 6305 event shows the banner or
 * hides it, and a successful 3002 event stores the song the no-accompaniment button opens. The tab
 * strip and the pager follow each other in both directions, and a one-time guide overlay appears
 * when a preference flag is set.
 */
package com.quavovo.hsing.activity;

import android.content.Context;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.adapter.ArrayWheelAdapter;
import com.quavovo.hsing.adapter.BannerPagerAdapter;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.fragment.SingSongListFragment;
import com.quavovo.hsing.model.Banner;
import com.quavovo.hsing.model.Song;
import com.quavovo.hsing.ui.recorded.DownloadedActivity;
import com.quavovo.hsing.ui.recorded.KMusicActivity;
import com.quavovo.hsing.ui.recorded.SearchActivity;
import com.quavovo.hsing.utils.ActivityNavigator;
import com.quavovo.hsing.utils.AppPreferences;
import com.quavovo.hsing.utils.Analytics;
import com.quavovo.hsing.utils.BannerLoader;
import com.quavovo.hsing.utils.ReversibleFragmentPagerAdapter;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.ScreenUtils;
import com.quavovo.hsing.utils.ToolbarHelper;
import com.quavovo.hsing.views.AutoScrollViewPager;
import com.quavovo.hsing.views.CirclePageIndicator;
import com.quavovo.hsing.views.SpaceTabLayout2;

import java.util.ArrayList;

public class HotMusicActivity extends BasicUmengReportActivity
                               implements View.OnClickListener, SpaceTabLayout2.OnTabClickListener, EventBus.EventSubscriber, ViewPager.OnPageChangeListener {
	
	// UI
	private ImageView backIv;
	private TextView searchTv;
	private TextView singNoAccompanyTv;
	private TextView downloadAccompanyTv;
	private TextView localRecordTv;
	private AutoScrollViewPager adsViewPager;
	private CirclePageIndicator adsIndicator;
	private View adsBannerLayout;
	private ViewPager viewPager;
	private SpaceTabLayout2 tabLayout;
	
	private View guideBg;
	private View guideLayout;
	
	private SingSongListFragment hotSongFragment;
	private SingSongListFragment chorusFragment;
	private SingSongListFragment newSongFragment;
	private ArrayList<Fragment> fragments;
	
	private ArrayList<Banner> banners;
	private BannerPagerAdapter bannerAdapter;
	
	/**
	 * Stays null until a successful 3002 event arrives. While it is null, the no-accompaniment
	 * button does nothing.
	 */
	private Song pendingSong;
	private MediaRecorder recorder;
	
	private ArrayWheelAdapter tabAdapter;
	
	private Handler handler;
	/**
	 * Cleared on a no-accompaniment tap and set again by handler, so a second tap within a second
	 * is ignored.
	 */
	private boolean clickEnabled = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_hot_music);
		initView();
		initFragments();
		// Registering before the loads start means their replies cannot arrive before a subscriber
		// exists.
		EventBus.getInstance().register(this, new int[]{ 6305, 3002});
		
		// startup tasks
		StartupReporter.loadBanners();
		SongActivity.MusicInfoFetcher.fetch(52794);
		
		int tabPosition = getIntent().getIntExtra("extra_tab_position", 0);
		// This works only because initFragments has already attached the pager adapter. The tab
		// index comes from "extra_tab_position" and defaults to the first tab.
		viewPager.setCurrentItem(tabPosition);
		
		// This handler's only job is to turn clicks back on; any message does it, whatever its
		// what value.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				clickEnabled = true;
			}
		};
		
		showGuideIfNeeded();
	}

	private void hideGuideViews() {
		if (guideBg != null) {
			guideBg.setVisibility(View.GONE);
		}
		if (guideLayout != null) {
			guideLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * viewPager is looked up at the end of initView, so this method must run after initView.
	 */
	private void initFragments() {
		fragments = new ArrayList<Fragment>();
		
		hotSongFragment = new SingSongListFragment();
		Bundle bundle = new Bundle();
		bundle.putInt("extra_from_type", 1);
		hotSongFragment.setArguments(bundle);
		fragments.add(hotSongFragment);
		
		chorusFragment = new SingSongListFragment();
		bundle = new Bundle();
		bundle.putInt("extra_from_type", 2);
		chorusFragment.setArguments(bundle);
		fragments.add(chorusFragment);
		
		newSongFragment = new SingSongListFragment();
		bundle = new Bundle();
		bundle.putInt("extra_from_type", 3);
		newSongFragment.setArguments(bundle);
		fragments.add(newSongFragment);
		
		viewPager.setAdapter(new ReversibleFragmentPagerAdapter(getSupportFragmentManager(), fragments));
		// The limit equals the fragment count, here 3, so all three tab fragments are kept alive
		// while switching.
		viewPager.setOffscreenPageLimit(fragments.size());
		// Page changes are reported to onPageSelected, which moves the tab strip to match.
		viewPager.setOnPageChangeListener(this);
	}

	@Override
	protected void isActivityAlive() {
		Analytics.reportTypedEvent("singsong_access", "");
		Analytics.reportEvent(100046);
	}

	@Override
	protected void unregisterLogoutReceiver() {
		Analytics.reportTypedEvent("singsong_out", "");
		Analytics.reportEvent(100047);
	}
	
	public void initAds() {
		// Rebuilt on each successful 6305 event from the current banners list, which the click
		// listener also indexes.
		bannerAdapter = new BannerPagerAdapter(banners);
		adsViewPager.setAdapter(bannerAdapter);
		adsIndicator.setViewPager(adsViewPager);
		adsViewPager.setOnPageClickListener(new AutoScrollViewPager.OnPageClickListener() {
			@Override
			public void onPageClick(AutoScrollViewPager pager, int position) {
				Banner banner = banners.get(position);
				// When goToAppUrl returns false, the banner's link opens in ActivityWebActivity,
				// titled with the banner's name.
				if (!banner.goToAppUrl()) {
					Intent intent = new Intent(HotMusicActivity.this, ActivityWebActivity.class);
					intent.putExtra("extra_object", banner);
					intent.putExtra("actionbar_title", banner.mName);
					intent.putExtra("base_webview_url", banner.mLink);
					intent.putExtra("isNoShowBottomTool", true);
					ActivityNavigator.startActivitySafely(HotMusicActivity.this, intent);
				}
				Analytics.reportTypedEvent("singsong_banner", "");
				Analytics.reportEvent(100049);
			}
		});
		
		// With more than one banner, the pager jumps to the first page without animation before
		// auto-scrolling starts.
		if (bannerAdapter.getCount() > 1) {
			adsViewPager.setCurrentItem(0, false);
		}
		adsViewPager.startAutoScroll(5000);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		Analytics.reportEvent(100053);
	}

	private void initView() {
		// Action Bar
		View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.include_toolbar_search_back, null);
		backIv = (ImageView) view.findViewById(R.id.back_iv);
		searchTv = (TextView) view.findViewById(R.id.search_tv);
		searchTv.setText(ResourceManager.getInstance().getString(R.string.input_search));
		backIv.setOnClickListener(this);
		searchTv.setOnClickListener(this);
		ToolbarHelper.setEndAlignedView(getToolbar(), this, view);
		
		// ADs banner
		adsBannerLayout = findViewById(R.id.new_ads_banner_layout);
		// Hidden until a successful 6305 event arrives; an error event hides it again.
		adsBannerLayout.setVisibility(View.GONE);
		adsViewPager = (AutoScrollViewPager) findViewById(R.id.ads_viewpager);
		adsIndicator = (CirclePageIndicator) findViewById(R.id.ads_viewpagerindicator);
		
		//自适应广告banner
		WindowManager wm = (WindowManager) HSingApplication.getInstance().getSystemService(Context.WINDOW_SERVICE);
	    DisplayMetrics dm = new DisplayMetrics();
	    wm.getDefaultDisplay().getMetrics(dm);
	    // Height is a third of the screen width minus 29.34 dp, plus 16 dp. On a 1080 px screen
	    // where 29.34 dp is 88 px and 16 dp is 48 px: (1080 - 88) / 3 = 330, so the height is 378
	    // px.
	    int width = (dm.widthPixels-ScreenUtils.dipToPx(29.34f))/3;
	    ViewGroup.LayoutParams params = adsViewPager.getLayoutParams();
	    params.height = width+ScreenUtils.dipToPx(16);
	    adsViewPager.setLayoutParams(params);
	    
		singNoAccompanyTv = (TextView) findViewById(R.id.sing_no_accompany_tv);
		singNoAccompanyTv.setText(ResourceManager.getInstance().getString(R.string.sing_no_accompany));
		singNoAccompanyTv.setOnClickListener(this);
		downloadAccompanyTv = (TextView) findViewById(R.id.download_accompany_tv);
		downloadAccompanyTv.setText(ResourceManager.getInstance().getString(R.string.downloaded));
		downloadAccompanyTv.setOnClickListener(this);
		localRecordTv = (TextView) findViewById(R.id.local_record_tv);
		localRecordTv.setText(ResourceManager.getInstance().getString(R.string.local_record));
		localRecordTv.setOnClickListener(this);
		
		// Tab layout
		tabAdapter = new ArrayWheelAdapter(new String[] {
	    		ResourceManager.getInstance().getString(R.string.hot_song),
	    		ResourceManager.getInstance().getString(R.string.chorus_recommend),
	    		ResourceManager.getInstance().getString(R.string.new_song)
	    	}, R.dimen.line_198px);
		// The three labels must stay in the same order as the fragments added in initFragments,
		// because a tab index is used directly as the pager index.
		tabLayout = (SpaceTabLayout2) findViewById(R.id.hot_music_tab_layout);
		tabLayout.setAdapter(tabAdapter);
	    tabLayout.setOnTabClickListener(this);
	    
	    // ViewPager
	    viewPager = (ViewPager) findViewById(R.id.hot_view_pager);
	}

	private void showGuideIfNeeded() {
		// The flag is reset to false as soon as it is read as true, so the guide appears once per
		// time the flag is set.
		boolean isShowHotMusicGuide = AppPreferences.getInstance().getBoolean("key_guide_hot_music", false);
		if(isShowHotMusicGuide) {
			AppPreferences.getInstance().putBoolean("key_guide_hot_music", false);
			guideBg = findViewById(R.id.guide_bg);
			guideLayout = findViewById(R.id.guide_layout);
			TextView tip = (TextView) findViewById(R.id.guide_tip_tv);
			TextView searchTv = (TextView) findViewById(R.id.guide_search_tv);
			guideBg.setVisibility(View.VISIBLE);
			guideBg.setOnClickListener(this);
			guideLayout.setVisibility(View.VISIBLE);
			tip.setText(HSingApplication.getResString(R.string.search_tip));
			searchTv.setText(HSingApplication.getResString(R.string.search_songs));
			searchTv.setOnClickListener(this);
			
			//设置导航条边距
		    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) guideLayout.getLayoutParams();
		    // The guide sits 20 dp below the status bar; its height is added to the top margin.
		    int marginTop = ScreenUtils.getStatusBarHeight(HSingApplication.getInstance()) + ScreenUtils.dipToPx(20);
		    params.topMargin = marginTop;
		}
	}
	
	//	===================== Start of EventBus =====================
	@Override
	public void onEvent(EventBus.EventMessage message) {
		switch (message.code) {
		// Only a successful event replaces pendingSong, so a failure keeps the song stored
		// earlier.
		case 3002:
			if(message.success){
				pendingSong = (Song) message.data;
			}
			break;
		case 6305:
			// error is checked before success. If neither is set, the banner stays as it is.
			if (message.error) {
				adsBannerLayout.setVisibility(View.GONE);
			} else if (message.success) {
				adsBannerLayout.setVisibility(View.VISIBLE);
				banners = (ArrayList<Banner>) message.data;
				initAds();
			}
			break;
		}
	}
	//	===================== End of EventBus =====================
	
	@Override
	public void onClick(View v) {
		Intent intent;
		switch(v.getId()) {
		case R.id.back_iv:
			onBackPressed();
			break;
		case R.id.guide_search_tv:
		// Both the guide's search label and the toolbar search open SearchActivity and hide the
		// guide overlay.
		case R.id.search_tv:
			ActivityNavigator.startActivitySafely(this, new Intent(this, SearchActivity.class));
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			hideGuideViews();
			Analytics.reportTypedEvent("singsong_search_click", "");
			Analytics.reportEvent(100048);
			break;
		case R.id.sing_no_accompany_tv:
			// clickEnabled blocks repeat taps until handler gets its message after 1000 ms.
			if(pendingSong != null && clickEnabled){
				clickEnabled = false;
				intent = new Intent(HotMusicActivity.this, KMusicActivity.class);
				intent.putExtra("song", pendingSong);
				ActivityNavigator.startIntent(intent);
				handler.sendEmptyMessageDelayed(0, 1000);
				Analytics.reportTypedEvent("singsong_fivemin_click", "");
				Analytics.reportEvent(100050);
			}
			break;
	    case R.id.download_accompany_tv:
	    	intent = new Intent(HotMusicActivity.this, DownloadedActivity.class);
			ActivityNavigator.startActivitySafely(HotMusicActivity.this, intent);
			Analytics.reportTypedEvent("singsong_chosen_click", "");
			Analytics.reportEvent(100051);
			break;
		case R.id.local_record_tv:
			intent = new Intent(this, LocalRecordActivity.class);
			ActivityNavigator.startActivitySafely(this, intent);
			Analytics.reportTypedEvent("singsong_local_click", "");
			Analytics.reportEvent(100052);
			break;
		default:
			break;
		}
	}
	
	public static class StartupReporter {
		public static void loadBanners() {
			// 6305 is the event code onEvent waits for to show the banners.
			BannerLoader.loadBannersAsync(5, 1, 6305);
		}
	}
	
	private void stopRecording() {
		if (recorder != null) {
			try {
				// stop can throw, for example when recording never started. It is caught so
				// release and nulling still happen.
				recorder.stop();
			} catch (Exception e) {
				e.printStackTrace();
			}
			recorder.release();
			recorder = null;
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		stopRecording();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventBus.getInstance().unregister(this);
		
		if (handler != null) {
			// Removes the pending re-enable message so it is not delivered after the activity is
			// destroyed.
			handler.removeCallbacksAndMessages(null);
			handler = null;
		}
	}

	@Override
	public void onTabSelected(int index) {
		// A tab tap moves the pager, and onPageSelected then moves the tab strip to the same
		// index.
		viewPager.setCurrentItem(index);
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
		
	}

	@Override
	public void onPageSelected(int position) {
		onTabChanged();
		// A page swipe updates the tab strip, which mirrors onTabSelected in the other direction.
		tabLayout.setCurrentItem(position);
	}

	public void onTabChanged() {
	}
}
