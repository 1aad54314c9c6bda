/*
 * Zone picker that takes its data from ZoneManager listener callbacks instead of making its own
 * request. On create it registers as a listener and asks for the cached list, type 1.
 * onZoneCacheLoaded builds the grids when the cache load succeeds and, if online, then asks for a
 * fresh list, type 2, which rebuilds both grids in onZoneListReceived. A no-data view appears only
 * when both loads fail, and tapping it retries. Tapping a zone button returns that Zone under
 * "zone_data" with result code 2.
 */
package com.quavovo.hsing.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridLayout;
import android.widget.TextView;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.model.Zone;
import com.quavovo.hsing.utils.ApiConfig;
import com.quavovo.hsing.utils.AppLogger;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.ScreenUtils;
import com.quavovo.hsing.utils.ToolbarHelper;
import com.quavovo.hsing.utils.ZoneManager;
import com.quavovo.hsing.utils.http.NetworkMonitor;
import com.quavovo.hsing.views.LoadingDialog2;
import com.quavovo.hsing.views.LoadingTextView;
import com.quavovo.hsing.views.NoDataView2;
import com.quavovo.hsing.views.ToastUtils;

import java.util.ArrayList;

public class SelectZoneActivity2 extends BasicActivity implements AdapterView.OnItemClickListener, View.OnClickListener, ZoneManager.ZoneListener {

	/**
	 * Index of the chosen zone. createZoneButton also sets it to the position of the button
	 * matching savedZoneName.
	 */
	private int selectedIndex = -1;
	/**
	 * Name passed in "extra_name". The button carrying this name is drawn as pressed.
	 */
	private String savedZoneName;
	private ArrayList<Zone> zones;

	/**
	 * Number of leading entries in zones that are placed in twGrid, as reported by ZoneManager.
	 */
	private int zoneCountTw;

	private GridLayout twGrid;
	private GridLayout otherGrid;
	private View selectedView;
	private NoDataView2 noDataView;
	/**
	 * Outcome of the cache load. A failed network refresh shows the no-data view only when this is
	 * false.
	 */
	private boolean loadSucceeded;

	private void hideNoData() {
		if (noDataView != null) {
			if (noDataView.getVisibility() != View.GONE) {
				noDataView.setVisibility(View.GONE);
			}
		}
	}

	private void requestZones() {
		// Hidden on every request, so a retry from the no-data view clears the failure screen
		// while loading.
		hideNoData();
		LoadingDialog2.show(this, R.string.loading);
		// The reply arrives through onZoneCacheLoaded.
		ZoneManager.getInstance().loadZoneList(1);
	}

	private void buildZoneGrids() {
		// With nothing to show, the grids keep whatever buttons they already hold.
		if (zones == null || zones.size() <= 0) {
			return;
		}

		int countTextHeight = ScreenUtils.dipToPx(HSingApplication.getInstance(), 97.33f);
		int countTextHeight2 = ScreenUtils.dipToPx(HSingApplication.getInstance(), 35.33f);
		int countTextWidth = ScreenUtils.dipToPx(HSingApplication.getInstance(), 5.33f);
		int countTextMargin = ScreenUtils.dipToPx(HSingApplication.getInstance(), 5.33f);
		int countTextMargin2 = ScreenUtils.dipToPx(HSingApplication.getInstance(), 3);

		// Cleared before adding because a normal load builds twice, once from the cache and once
		// from the network reply. Without this the buttons would appear twice.
		twGrid.removeAllViews();
		// Position i serves both as the button's view id and as its index in zones.
		for (int i = 0; i < zoneCountTw; ++i) {
			Zone zone = zones.get(i);
			TextView zoneButton = createZoneButton(zone, i);
			highlightZone(zone, zoneButton);
			int marginLeft = 0;
			int marginRight = 0;
			// The first column gets only a right margin, the last only a left one, and middle
			// columns get both.
			if (i % twGrid.getColumnCount() == 0) {
				marginRight = ScreenUtils.dipToPx(5.33f);
			} else if (i % twGrid.getColumnCount() == twGrid.getColumnCount() - 1) {
				marginLeft = ScreenUtils.dipToPx(5.33f);
			} else {
				marginLeft = ScreenUtils.dipToPx(5.33f);
				marginRight = ScreenUtils.dipToPx(5.33f);
			}
			// Each cell gets an equal share of the screen width after two 11.33dp outer paddings
			// and one 10.67dp gap per column boundary.
			int itemWidth = (ScreenUtils.getScreenWidth() - ScreenUtils.dipToPx(11.33f) * 2 - ScreenUtils.dipToPx(10.67f)
					* (twGrid.getColumnCount() - 1))
					/ twGrid.getColumnCount();
			GridLayout.LayoutParams params = new GridLayout.LayoutParams();
			params.width = itemWidth;
			params.height = countTextHeight2;
			params.setGravity(Gravity.CENTER);
			// The left and right margins are mirrored when ApiConfig.isGosingChannel() is true.
			if (ApiConfig.isGosingChannel()) {
				params.setMargins(marginRight, countTextMargin2, marginLeft, countTextMargin2);
			} else {
				params.setMargins(marginLeft, countTextMargin2, marginRight, countTextMargin2);
			}
			twGrid.addView(zoneButton, params);
		}

		otherGrid.removeAllViews();
		// The remaining entries go to otherGrid, with view ids continuing on from zoneCountTw.
		for (int i = zoneCountTw; i < zones.size(); ++i) {
			Zone zone = zones.get(i);
			TextView zoneButton = createZoneButton(zone, i);
			highlightZone(zone, zoneButton);
			int marginLeft = 0;
			int marginRight = 0;
			if (i % twGrid.getColumnCount() == 0) {
				marginRight = ScreenUtils.dipToPx(5.33f);
			} else if (i % twGrid.getColumnCount() == twGrid.getColumnCount() - 1) {
				marginLeft = ScreenUtils.dipToPx(5.33f);
			} else {
				marginLeft = ScreenUtils.dipToPx(5.33f);
				marginRight = ScreenUtils.dipToPx(5.33f);
			}

			int itemWidth = (ScreenUtils.getScreenWidth() - ScreenUtils.dipToPx(11.33f) * 2 - ScreenUtils.dipToPx(10.67f)
					* (twGrid.getColumnCount() - 1))
					/ twGrid.getColumnCount();
			GridLayout.LayoutParams params = new GridLayout.LayoutParams();
			params.width = itemWidth;
			params.height = countTextHeight2;
			params.setGravity(Gravity.CENTER);
			if (ApiConfig.isGosingChannel()) {
				params.setMargins(marginRight, countTextMargin2, marginLeft, countTextMargin2);
			} else {
				params.setMargins(marginLeft, countTextMargin2, marginRight, countTextMargin2);
			}
			otherGrid.addView(zoneButton, params);
		}

	}

	private void returnSelectedZone() {
		// selectedIndex must already point into zones. onClick calls selectIndex just before this.
		Zone zone = zones.get(selectedIndex);
		AppLogger.debug("SelectZoneActivty", zone.id + " " + zone.name);
		// The launching intent is reused as the result, so the caller also gets back its own
		// extras such as "extra_name".
		Intent intent = this.getIntent();
		intent.putExtra("zone_data", zone);
		// Result code 2 is used instead of RESULT_OK, so the caller has to check for this value.
		setResult(2, intent);
		finish();
	}
	
	private void bindNoDataClick() {
		noDataView.setOnClickListener(this);
	}
	
	private void showNoData() {
		if (noDataView != null) {
			if (noDataView.getVisibility() != View.VISIBLE) {
				noDataView.setVisibility(View.VISIBLE);
			}
		}
	}

	private void highlightZone(Zone zone, TextView zoneButton) {
		// Records the matching button as selectedView, so a later tap resets its background before
		// highlighting the new one.
		if (zone.name.equals(this.savedZoneName)) {
			this.selectedView = zoneButton;
			this.selectedView.setBackgroundResource(R.drawable.shape_lightgray_btn_pressed_stroke);
		}
	}

	/**
	 * Moves the mIsCheck flag from the previous index to position without finishing. onClick
	 * returns the zone separately.
	 */
	private void selectIndex(int position, boolean syncQueue) {
		if (selectedIndex >= 0) {
			zones.get(selectedIndex).mIsCheck = false;
		}
		selectedIndex = position;
		(zones.get(selectedIndex)).mIsCheck = true;
	}

	private void initView() {
		((TextView) findViewById(R.id.tv_tw_zone)).setText(ResourceManager.getInstance().getString(R.string.tw_zone));
		((TextView) findViewById(R.id.tv_other_zone)).setText(ResourceManager.getInstance().getString(R.string.other_zone));
		zones = new ArrayList<Zone>();
		twGrid = (GridLayout) findViewById(R.id.activity_select_zone_grid_tw);
		otherGrid = (GridLayout) findViewById(R.id.activity_select_zone_grid_other);
		noDataView = (NoDataView2) findViewById(R.id.load_fail_view);
		LoadingTextView loadingView = (LoadingTextView) findViewById(R.id.loading_view);

		// For this one app name both grids use two columns, set before buildZoneGrids reads the
		// count.
		if (ApiConfig.appName.equals("wekara")) {
			twGrid.setColumnCount(2);
			otherGrid.setColumnCount(2);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The no-data view acts as the retry button.
		case R.id.no_data_root_layout:
			requestZones();
			break;
		// Any other view is a zone button whose id is the index passed to selectIndex.
		default:
			if (selectedView != null) {
				selectedView.setBackgroundResource(R.drawable.shape_lightgray_btn_normal);
			}
			v.setBackgroundResource(R.drawable.shape_lightgray_btn_pressed_stroke);
			selectIndex(v.getId(), true);
			selectedView = v;
			returnSelectedZone();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppLogger.debug("SelectZoneActivty2", "onCreate");
		setContentView(R.layout.activity_profile_zone);
		Intent intent = this.getIntent();
		savedZoneName = intent.getStringExtra("extra_name");
		ToolbarHelper.setTitleResourceWithListener(getToolbar(), this, R.string.select_zone, backListener);

		// Registered before requestZones runs, so ZoneManager has this listener when it reports
		// the load. onDestroy removes it again.
		ZoneManager zoneManager = ZoneManager.getInstance();
		zoneManager.addListener(this);
		initView();
		bindNoDataClick();
		requestZones();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ZoneManager zoneManager = ZoneManager.getInstance();
		zoneManager.removeListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		selectIndex(position, true);
	}

	private TextView createZoneButton(Zone zone, int position) {
		TextView textView = new TextView(this);
		textView.setGravity(Gravity.CENTER);
		textView.setTextColor(getResources().getColor(R.color.font_black));
		textView.setText(zone.name);
		if (zone.name.equals(this.savedZoneName)) {
			this.selectedIndex = position;
			textView.setBackgroundResource(R.drawable.shape_lightgray_btn_pressed_stroke);
		} else {
			textView.setBackgroundResource(R.drawable.shape_lightgray_btn_normal);
		}
		textView.setTextSize(12.67f);
		textView.setOnClickListener(this);
		textView.setId(position);
		return textView;
	}

	@Override
	public void onZoneListReceived(boolean succeed, ArrayList<Zone> data, int twZoneSize, int otherZoneSize, int requestType) {
		// A callback can arrive after the screen has started closing. A finishing activity ignores
		// it and leaves the views untouched.
		if (isFinishing()) {
			return;
		}
		LoadingDialog2.dismiss();
		// Only a successful type-2 reply replaces the list. A failure keeps the cached grids and
		// shows the no-data view only when the cache load failed too.
		if (succeed && requestType == 2) {
			zones.clear();
			zones.addAll(data);
			this.zoneCountTw = twZoneSize;
			this.buildZoneGrids();
		} else if (!loadSucceeded) {
			showNoData();
		}
	}

	@Override
	public void onZoneCacheLoaded(boolean succeed, ArrayList<Zone> data, int twZoneSize, int otherZoneSize, int requestType) {
		if (isFinishing()) {
			return;
		}
		LoadingDialog2.dismiss();
		// Stored before the network request, so onZoneListReceived can tell whether cached data is
		// on screen.
		loadSucceeded = succeed;
		if (succeed && requestType == 1) {
			zones.clear();
			zones.addAll(data);
			zoneCountTw = twZoneSize;

			buildZoneGrids();
		}
		
		// The fresh list is requested whether or not the cache load succeeded. When offline, only
		// a toast appears.
		if (NetworkMonitor.isNetworkConnected()) {
			LoadingDialog2.show(this, R.string.loading);
			ZoneManager.getInstance().requestZoneList(2);
		} else {
			ToastUtils.showTextRes(HSingApplication.getInstance(), R.string.net_is_invalid_tip);
		}
	}
}
