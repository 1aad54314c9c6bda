/*
 * Lets the user pick a zone from a two-section grid and returns the choice as RESULT_OK with
 * "extra_id" and "extra_name" extras. The "extra_type" extra sets the mode. Type 1, the default,
 * hides the all-zones and own-zone buttons and highlights the user's own zone. Any other type
 * shows those buttons and highlights the name passed in "extra_name". After the static views are
 * set up, a GetZoneList request runs when the network is up. Its callback flattens each parent's
 * subzones into one list, and every zone button's view id is its index in that list.
 */
package com.quavovo.hsing.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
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
import com.quavovo.hsing.utils.UserInfoManager;
import com.quavovo.hsing.utils.ToolbarHelper;
import com.quavovo.hsing.utils.http.ApiClient;
import com.quavovo.hsing.utils.http.NetworkMonitor;
import com.quavovo.hsing.views.LoadingDialog2;
import com.quavovo.hsing.views.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectZoneActivity extends BasicActivity implements AdapterView.OnItemClickListener, View.OnClickListener{

	/**
	 * Value 1 hides the all-zones and own-zone buttons and highlights by the user's zone. It is
	 * set from "extra_type" in onCreate.
	 */
	private int zoneType = 0;
	
	private TextView belongButton;
	private TextView allButton;
	/**
	 * Index into zones of the zone last marked checked, or -1 before any selection.
	 */
	private int selectedIndex = -1;
	/**
	 * Read from the intent only when zoneType is not 1, so it stays null in type 1.
	 */
	private String selectedName;
	private String currentZone;
	private ArrayList<Zone> zones;

	/**
	 * Number of leading entries in zones that are laid into twGrid, taken from the subzone count
	 * of the parent whose id is 886.
	 */
	private int twZoneCount;
	private int otherZoneCount;

	private GridLayout twGrid;
	private GridLayout otherGrid;
	/**
	 * Button currently drawn as pressed, kept so a later click can reset it to the normal
	 * background.
	 */
	private View selectedView;
	
	private TextView titleBelong;
	private TextView titleTw;
	private TextView titleOther;

	private void checkNetworkAndLoad() {
		// Without a connection only a toast is shown, no request is made and both grids stay
		// empty.
		if (NetworkMonitor.isNetworkConnected()) {
			LoadingDialog2.show(this, R.string.loading);
			fetchZoneList();
		} else {
			ToastUtils.showText(HSingApplication.getInstance(), ResourceManager.getInstance().getString(R.string.net_is_invalid_tip));
		}
	}
	
	
	private void buildZoneButtons() {
		titleBelong.setText(ResourceManager.getInstance().getString(R.string.your_zone));
		titleTw.setText(ResourceManager.getInstance().getString(R.string.tw_zone));
		titleOther.setText(ResourceManager.getInstance().getString(R.string.other_zone));
		
		int countTextHeight = ScreenUtils.dipToPx(HSingApplication.getInstance(), 97.33f);
		int countTextHeight2 = ScreenUtils.dipToPx(HSingApplication.getInstance(), 35.33f);
		int countTextWidth = ScreenUtils.dipToPx(HSingApplication.getInstance(), 5.33f);
		int countTextMargin = ScreenUtils.dipToPx(HSingApplication.getInstance(), 5.33f);
		int countTextMargin2 = ScreenUtils.dipToPx(HSingApplication.getInstance(), 3);
		// Position i serves both as the button's view id and as its index in zones.
		for (int i = 0; i < twZoneCount; i++) {
			Zone zone = zones.get(i);
			TextView zoneButton = this.createZoneButton(zone, i);
			if(zoneType == 1){
				highlightZone(zone, zoneButton);
			}
			int marginLeft = 0;
			int marginRight = 0;
			// The first column gets only a right margin, the last only a left one, and middle
			// columns get both. With 3 columns, i = 0, 1, 2, 3 get right, both, left, right.
			if (i % twGrid.getColumnCount() == 0) {
				marginRight = ScreenUtils.dipToPx(5.33f);
			} else if (i % twGrid.getColumnCount() == twGrid.getColumnCount() - 1) {
				marginLeft = ScreenUtils.dipToPx(5.33f);
			} else {
				marginLeft = ScreenUtils.dipToPx(5.33f);
				marginRight = ScreenUtils.dipToPx(5.33f);
			}
			// Each cell gets an equal share of the screen width after two 11.33dp outer paddings
			// and one 10.67dp gap per column boundary. With dipToPx giving 34 and 32 on a 1080px
			// screen with 3 columns, (1080 - 34*2 - 32*2) / 3 = 316px.
			int itemWidth = (ScreenUtils.getScreenWidth() - ScreenUtils.dipToPx(11.33f) * 2 - ScreenUtils.dipToPx(10.67f)
					* (twGrid.getColumnCount() - 1))
					/ twGrid.getColumnCount();
			GridLayout.LayoutParams params = new GridLayout.LayoutParams();
			params.width = itemWidth;
			params.height = countTextHeight2;
			params.setGravity(Gravity.CENTER);
			// When ApiConfig.isGosingChannel() is true the left and right margins are swapped,
			// mirroring the spacing.
			if (ApiConfig.isGosingChannel()) {
				params.setMargins(marginRight, countTextMargin2, marginLeft, countTextMargin2);
			} else {
				params.setMargins(marginLeft, countTextMargin2, marginRight, countTextMargin2);
			}
			twGrid.addView(zoneButton, params);
		}

		// Entries after the first twZoneCount go to otherGrid. Subtracting twZoneCount restarts
		// the column position at 0 for this grid.
		for (int i = twZoneCount; i < zones.size(); ++i) {
			Zone zone = zones.get(i);
			TextView zoneButton = this.createZoneButton(zone, i);
			if(zoneType == 1){
				highlightZone(zone, zoneButton);
			}
			int marginLeft = 0;
			int marginRight = 0;
			if ((i - twZoneCount) % twGrid.getColumnCount() == 0) {
				marginRight = ScreenUtils.dipToPx(5.33f);
			} else if ((i - twZoneCount) % twGrid.getColumnCount() == twGrid.getColumnCount() - 1) {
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

	private void fetchZoneList() {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("action", "GetZoneList");
		params.put("uid", HSingApplication.getInstance().getUid());
		params.put("token", HSingApplication.getInstance().getToken());

		ApiClient.request(ApiConfig.indexUrl, "GetZoneList", ApiClient.HttpMethod.GET, params, new ApiClient.Callback() {

			@Override
			public void onResult(int statusCode, String result, int id, Object bundledData) {
				// Dismissed first so the loading dialog closes on every outcome, including a
				// non-200 status and parse errors.
				LoadingDialog2.dismiss();
				if (statusCode == 200 && result != null) {
					try {
						JSONObject jsonObject = new JSONObject(result);
						JSONObject response_status = jsonObject.getJSONObject("response_status");
						// A "code" key inside response_status marks an error reply. In that case
						// nothing is parsed and the grids stay empty.
						if (!response_status.has("code")) {
							// getJSONArray throws JSONException instead of returning null when the
							// key is missing. That case lands in the catch below, and
							// buildZoneButtons is never called.
							JSONArray jsonArray = jsonObject.getJSONArray("response_data");
							if (jsonArray != null) {
								for (int i = 0; i < jsonArray.length(); i++) {
									Zone zone = new Zone();
									JSONObject object = (JSONObject) jsonArray.get(i);
									zone.id = object.getInt("id");
									zone.name = object.getString("name");
									zone.mIsParent = true;

									// Only subzones are added to zones. The parent Zone built
									// above is not added, and its name is copied onto each child
									// as mParentName.
									JSONArray subzoneJSONArray = object.getJSONArray("subzone");
									if (subzoneJSONArray != null) {
										for (int j = 0; j < subzoneJSONArray.length(); j++) {
											Zone subzone = new Zone();
											JSONObject subzoneJSONObject = (JSONObject) subzoneJSONArray.get(j);
											subzone.id = subzoneJSONObject.getInt("id");
											subzone.name = subzoneJSONObject.getString("name");
											subzone.mParentName = zone.name;

											zones.add(subzone);
										}
										zone.mChildrenCount = subzoneJSONArray.length();
										// buildZoneButtons puts the first twZoneCount entries into
										// twGrid, so this split expects the subzones of the id-886
										// parent to come first in response_data.
										if (zone.id == 886) {
											twZoneCount = zone.mChildrenCount;
										} else {
											otherZoneCount = zone.mChildrenCount;
										}
									}
								}

								buildZoneButtons();
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}, 0, null);
	}

	private void initView() {
		// Created here, before the request starts, so the response callback has a list to append
		// to.
		zones = new ArrayList<Zone>();
		
		allButton = (TextView) findViewById(R.id.activity_select_zone_hsing_tv);
		allButton.setText(ResourceManager.getInstance().getString(R.string.all_list));
		allButton.setOnClickListener(this);
		// With no preselected name, the all-zones button is drawn as the current choice.
		if(selectedName == null){
			allButton.setBackgroundResource(R.drawable.shape_lightgray_btn_pressed_stroke);
			allButton.setTextColor(getResources().getColor(R.color.orange));
		}

		belongButton = (TextView) findViewById(R.id.activity_select_zone_belong_tv);
		belongButton.setOnClickListener(this);
		// The current user and its zone must be non-null, since equals is called on the zone
		// directly.
		currentZone = UserInfoManager.getInstance().getCurrentUser().zone;
		belongButton.setText(currentZone);
		if(currentZone.equals(selectedName)){
			belongButton.setBackgroundResource(R.drawable.shape_lightgray_btn_pressed_stroke);
			belongButton.setTextColor(getResources().getColor(R.color.orange));
		}

		titleBelong = (TextView) findViewById(R.id.activity_select_zone_title_belong).findViewById(R.id.include_title_tv);
		titleTw = (TextView) findViewById(R.id.activity_select_zone_title_tw).findViewById(R.id.include_title_tv);
		titleOther = (TextView) findViewById(R.id.activity_select_zone_title_other).findViewById(R.id.include_title_tv);
		// Type 1 hides both buttons that return without a specific zone id, along with the
		// own-zone title.
		if(zoneType == 1){
			allButton.setVisibility(View.GONE);
			belongButton.setVisibility(View.GONE);
			findViewById(R.id.activity_select_zone_title_belong).setVisibility(View.GONE);
		}
		twGrid = (GridLayout) findViewById(R.id.activity_select_zone_grid_tw);
		
		otherGrid = (GridLayout) findViewById(R.id.activity_select_zone_grid_other);
		
		// For this one app name both grids drop to two columns. This must happen before
		// buildZoneButtons reads getColumnCount.
		if(ApiConfig.appName.equals("wekara")){
			twGrid.setColumnCount(2);
			otherGrid.setColumnCount(2);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Returns id 0 together with the user's own zone name.
		case R.id.activity_select_zone_belong_tv:{
			v.setBackgroundResource(R.drawable.shape_lightgray_btn_pressed_stroke);
			UserInfoManager sm = UserInfoManager.getInstance();
			String myZone = sm.getCurrentUser().zone;
			finishWithResult(0, myZone);
			break;
		}
		// Returns id 0 and a null name.
		case R.id.activity_select_zone_hsing_tv:{
			v.setBackgroundResource(R.drawable.shape_lightgray_btn_pressed_stroke);
			finishWithResult(0, null);
			break;
		}
		default:
			// Any other clicked view is a zone button whose id is its index in zones. selectIndex
			// is called with isClearZone true, so it finishes the activity with that zone.
			if(selectedView != null){
				selectedView.setBackgroundResource(R.drawable.shape_lightgray_btn_normal);
			}
			v.setBackgroundResource(R.drawable.shape_lightgray_btn_pressed_stroke);
			selectIndex(v.getId(), true);
			selectedView = v;
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppLogger.debug("SelectZoneActivty", "onCreate");
		setContentView(R.layout.activity_select_zone);
		
		Intent intent = getIntent();
		// Defaults to 1 when the caller passes no type.
		zoneType = intent.getIntExtra("extra_type", 1);
		if(zoneType == 1){
			ToolbarHelper.setTitleWithBackButton(getToolbar(), this, ResourceManager.getInstance().getString(R.string.zone), backListener);
		} else {
			selectedName = intent.getStringExtra("extra_name");
			ToolbarHelper.setTitleWithBackButton(getToolbar(), this, ResourceManager.getInstance().getString(R.string.select_zone_rank), backListener);
		}

		initView();
		// initView must run first, because it creates zones and finds the grids that the response
		// callback fills.
		checkNetworkAndLoad();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		selectIndex(position, true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without inflating any menu items.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		// Consumed here with no further action.
		case R.id.done_menu_id:
			return true;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	private void highlightZone(Zone zone, TextView zoneButton){
		String currentZone = this.currentZone;
		// Both names are trimmed before comparing, so surrounding whitespace on either side does
		// not block the match.
		if (currentZone != null && currentZone.trim().equals(zone.name.trim())) {
			selectedView = zoneButton;
			selectedView.setBackgroundResource(R.drawable.shape_lightgray_btn_pressed_stroke);
			zoneButton.setTextColor(getResources().getColor(R.color.orange));
			return;
		}
	}

	/**
	 * Moves the mIsCheck flag from the previous index to position. With isClearZone true it also
	 * finishes, so position 5 returns zones.get(5).id and zones.get(5).name.
	 */
	private void selectIndex(int position, boolean isClearZone) {
		if (selectedIndex >= 0) {
			zones.get(selectedIndex).mIsCheck = false;
		}
		selectedIndex = position;
		(zones.get(selectedIndex)).mIsCheck = true;
		if(isClearZone){
			finishWithResult(zones.get(selectedIndex).id, zones.get(selectedIndex).name);
		}
	}

	private TextView createZoneButton(Zone zone, int position) {
		TextView textView = new TextView(this);
		textView.setGravity(Gravity.CENTER);
		textView.setTextColor(getResources().getColor(R.color.black));
		textView.setText(zone.name);
		// In type 1 selectedName is null, so this never matches and highlightZone does the
		// highlighting instead.
		if(zone.name.equals(this.selectedName)){
			textView.setBackgroundResource(R.drawable.shape_lightgray_btn_pressed_stroke);
			textView.setTextColor(getResources().getColor(R.color.orange));
		} else {
			textView.setBackgroundResource(R.drawable.shape_lightgray_btn_normal);
		}
		textView.setTextSize(12.67f);
		textView.setOnClickListener(this);
		// The id equals the index in zones, which onClick passes on to selectIndex.
		textView.setId(position);
		return textView;
	}

	/**
	 * Sends the id and name back with RESULT_OK and closes the screen. Statements after a call to
	 * this still run, since finish only schedules the close.
	 */
	private void finishWithResult(int id, String zoneStr) {
		AppLogger.debug("SelectZoneActivty", id + " " + zoneStr);
		Intent intent = new Intent();
		intent.putExtra("extra_id", id);
		intent.putExtra("extra_name", zoneStr);
		setResult(RESULT_OK, intent);
		finish();
	}
}
