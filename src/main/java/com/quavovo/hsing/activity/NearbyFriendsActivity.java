/*
 * Shows a pageable list of users near the device's position, optionally narrowed to men or women.
 * A location fix from LocationHelper, a pull to refresh, a load-more or a filter choice each sets
 * the query options and runs a position query through LocateInterface at an offset. Answers come
 * back as JSON text through onChatText, are parsed one at a time on a worker, and are handed to
 * the main looper, which changes the shown list and then updates the views through the handler.
 * Unfiltered results are also kept in the application's nearbyFriends, and the last good answer is
 * saved in preferences, so a new screen can show them before a fresh answer arrives.
 */
package com.quavovo.hsing.activity;

import JNI.pack.LocateInterface;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.adapter.NearbyFriendAdapter;
import com.quavovo.hsing.event.ChatCallback;
import com.quavovo.hsing.event.LocateQueryEventDispatcher;
import com.quavovo.hsing.listener.LoadMoreListener;
import com.quavovo.hsing.model.NearbyFriend;
import com.quavovo.hsing.model.UserInfo;
import com.quavovo.hsing.utils.ActivityNavigator;
import com.quavovo.hsing.utils.LocationHelper;
import com.quavovo.hsing.utils.AppPrefs;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.ScreenUtils;
import com.quavovo.hsing.utils.UserInfoManager;
import com.quavovo.hsing.utils.ToolbarHelper;
import com.quavovo.hsing.utils.AppLogger;
import com.quavovo.hsing.utils.http.NetworkMonitor;
import com.quavovo.hsing.views.ActionMenu;
import com.quavovo.hsing.views.ActionMenu.ActionMenuItem;
import com.quavovo.hsing.views.BaseDialog2;
import com.quavovo.hsing.views.HSingSwipeRefreshLayout;
import com.quavovo.hsing.views.LoadingDialog;
import com.quavovo.hsing.views.NoDataView2;
import com.quavovo.hsing.views.ToastUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered in onCreate both as a location listener and as a callback of the query dispatcher;
 * onDestroy removes both registrations.
 */
public class NearbyFriendsActivity extends BasicActivity
        implements LocationHelper.LocationCallback, ChatCallback,
        AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener, LoadMoreListener {

    /**
     * Backs the adapter and is changed only on the main thread, by onStart, restartQuery and
     * postToFriends.
     */
    private ArrayList<NearbyFriend> friends;
    /**
     * Holds only the page being parsed: each answer clears it first, and users without profile
     * info are removed from it before it is copied out. The handler reads its size to decide
     * whether more pages exist.
     */
    private ArrayList<NearbyFriend> fetchedFriends;
    // The answers are parsed one at a time, in the order they came: they share the lists above, and
    // the last one is the answer for the place located last.
    private final ThreadPoolExecutor answers = new ThreadPoolExecutor(0, 1, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

    private HSingSwipeRefreshLayout refreshLayout;

    private RecyclerView listView;
    private LoadingDialog loadingDialog;

    private NearbyFriendAdapter adapter;

    private double latitude;
    private double longitude;

    private LocationHelper locationProvider;

    private NoDataView2 noDataView;
    private TextView noServiceButton;
    private MenuItem filterMenuItem;
    
    /**
     * Index of the first result asked for: 0 on a new query, raised by 20 for each further page.
     * The parser reads it to tell a first page, which replaces the list, from a later one, which
     * is appended.
     */
    private int queryOffset = 0;
    
    private BaseDialog2 filterDialog = null;

    // filter the man or the woman
    private int filterType = 0;

    /**
     * Built once and reused each time the men filter is picked; womanTitleView below works the
     * same way for women.
     */
    private FrameLayout manTitleView;

    private FrameLayout womanTitleView;

    /**
     * Only sets up the loading dialog, which a back tap or a touch outside can dismiss. It must
     * run before onStart and the handler use the dialog.
     */
    private void registerLogoutReceiver() {
        loadingDialog = new LoadingDialog(this);
        loadingDialog.setCancelable(true);
        loadingDialog.setCanceledOnTouchOutside(true);

    }

    /**
     * True when the application already holds a non-empty list of unfiltered nearby users. onStart
     * then shows that list at once, and onLocationError leaves the screen's error views untouched.
     */
    private boolean isActivityAlive() {
        return (HSingApplication.getInstance().nearbyFriends != null)
                && HSingApplication.getInstance().nearbyFriends.size() > 0;
    }

    /**
     * From Android 6.0 on, asks for fine location first if it is not granted and returns; the
     * query then runs from onRequestPermissionsResult under the same request code 1. Otherwise it
     * runs the query at the current offset right away, with whatever options were last set.
     */
    private void unregisterLogoutReceiver() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int checkSelfPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
            if (PackageManager.PERMISSION_GRANTED != checkSelfPermission) {
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.ACCESS_FINE_LOCATION },
                        1);
                return;
            }
        }
        LocateInterface.executePosQuery(queryOffset);
    }
    
    /**
     * Starts over after a filter change. The shown list is emptied at once and a first page is
     * asked for at the last known position, with the loading dialog shown until the handler or
     * onChatCode hides it.
     */
    private void restartQuery() {
        queryOffset = 0;
        friends.clear();
        adapter.notifyDataSetChanged();

        // The page size of 20 must match the offset step in onLoadMore and the short-page check in
        // handler.
        LocateInterface.setPosQueryOpt(latitude, longitude, 10000, 1440, 20, filterType);
        LocateInterface.executePosQuery(queryOffset);
        AppLogger.info("location=======", "LocateQueryEventDispatcher executePosQuery");

        if (loadingDialog != null) {

            loadingDialog.show();
        }
        
    }

    /**
     * Offers four rows: men, women, everyone and cancel. Picking a filter stores filterType,
     * restarts the query and swaps the toolbar title; men and women get a title with their icon,
     * and everyone gets the plain title. Cancel, at index 3, falls to the default branch and only
     * closes the dialog.
     */
    private void showFilterDialog() {

        List<ActionMenuItem> items = new ArrayList<>();
        items.add(new ActionMenuItem(
                ResourceManager.getInstance().getString(R.string.search_boy), true, R.drawable.login_ic_man));

        items.add(new ActionMenuItem(
                ResourceManager.getInstance().getString(R.string.search_gril), true, R.drawable.login_ic_woman));

        items.add(new ActionMenuItem(
                ResourceManager.getInstance().getString(R.string.search_all), false, 0));

        items.add(new ActionMenuItem(ResourceManager.getInstance().getString(R.string.cancel), false, -1));

        filterDialog = ActionMenu.createDialog(this, items, new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
                if (filterDialog != null)
                    filterDialog.dismiss();
                switch (index) {
                case 0:
                    // select man
                    filterType = 1;
                    restartQuery();
                    ToolbarHelper.setCustomTitleView(getToolbar(), NearbyFriendsActivity.this,
                            createManTitleView(R.drawable.login_ic_man), getResources().getDrawable(
                                    R.drawable.selector_ab_back_btn), backListener);

                    break;
                case 1:
                    // select woman
                    filterType = 2;
                    restartQuery();
                    ToolbarHelper.setCustomTitleView(getToolbar(), NearbyFriendsActivity.this,
                            createWomanTitleView(R.drawable.login_ic_woman), getResources().getDrawable(
                                    R.drawable.selector_ab_back_btn), backListener);
                    break;
                case 2:
                    // select all
                    filterType = 0;
                    restartQuery();
                    ToolbarHelper.setTitleResourceWithListener(getToolbar(), NearbyFriendsActivity.this, R.string.near_song_friends,
                            backListener);
                    break;

                default:
                    return;
                }
                
                
            }
        });

        filterDialog.show();
    }

    /**
     * Wires the list to an adapter over friends, so friends must exist before this runs. The
     * button under the no-data view opens the system location settings. A saved earlier answer, if
     * any, is replayed through onChatText so the list can fill before a new answer comes.
     */
    private void initView() {

        refreshLayout = (HSingSwipeRefreshLayout) findViewById(R.id.nearby_refresh);
        refreshLayout.setOnRefreshListener(this);

        adapter = new NearbyFriendAdapter(friends, this);
        adapter.setItemClickListener(this);
        adapter.setLoadMoreEnabled(true);
        adapter.setLoadMoreListener(NearbyFriendsActivity.this);
        listView = (RecyclerView) findViewById(R.id.nearby_listview);
        listView.setAdapter(adapter);
        listView.setLayoutManager(new LinearLayoutManager(this));

        noDataView = (NoDataView2) findViewById(R.id.no_service_tv);

        noServiceButton = (TextView) findViewById(R.id.no_service_btn);
        noServiceButton.setText(ResourceManager.getInstance().getString(R.string.open_location));
        noServiceButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
        });

        String str = AppPrefs.getInstance().getString("save_local_date", null);
        if (str != null) {
            onChatText(str);
        }

    }

    /**
     * Builds the title only on the first call; later calls ignore their icon and return the cached
     * view.
     */
    private View createManTitleView(int resId) {
        
        if (manTitleView == null) {
            manTitleView = new FrameLayout(this.getApplicationContext());
            TextView titleView = createTitleTextView(resId);
            manTitleView.addView(titleView);
            
        }
        
        return manTitleView;
    }

    private View createWomanTitleView(int resId) {
        
        if (womanTitleView == null) {
            womanTitleView = new FrameLayout(this.getApplicationContext());
            TextView titleView = createTitleTextView(resId);
            womanTitleView.addView(titleView);
            
        }

        return womanTitleView;
    }

    /**
     * Makes a centred title text with the given icon after the text, spaced 6 dp from it. The
     * drawable needs its bounds set by hand, because both setCompoundDrawables calls draw it at
     * the bounds it already has. The relative call, on Android 4.2 and later, puts the icon on the
     * end side, which is the right in left-to-right text.
     */
    private TextView createTitleTextView(int resId) {
        TextView titleView = ToolbarHelper.createTitleView(getToolbar(),
                ResourceManager.getInstance().getString(R.string.near_song_friends), Gravity.NO_GRAVITY);
        titleView.setLayoutParams(
                new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT,
                        Gravity.CENTER));

        Drawable manDrawable = this.getResources().getDrawable(resId);
        manDrawable.setBounds(0, 0, manDrawable.getMinimumWidth(), manDrawable.getMinimumHeight());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            titleView.setCompoundDrawablesRelative(null, null, manDrawable, null);
        } else {
            titleView.setCompoundDrawables(null, null, manDrawable, null);
        }
        titleView.setCompoundDrawablePadding(ScreenUtils.dipToPx(getApplicationContext(), 6.0f));

        return titleView;
    }

    /**
     * The order matters. Both listeners are registered and the lists are made, then the loading
     * dialog, before initView builds the adapter over friends and may replay a saved answer; only
     * then is the permission checked and the first query run. A missing network only shows a toast
     * here, and the query is still tried.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nearby_frd);
        ToolbarHelper.setTitleResourceWithListener(getToolbar(), this, R.string.near_song_friends, backListener);
        LocateQueryEventDispatcher.getInstance().addListener(this);
        locationProvider = LocationHelper.getInstance(this);
        locationProvider.addListener(this);
        friends = new ArrayList<>();
        fetchedFriends = new ArrayList<>();
        registerLogoutReceiver();
        initView();
        unregisterLogoutReceiver();
        if (!NetworkMonitor.isNetworkConnected()) {
            ToastUtils.showTextRes(this, R.string.no_net);

        }
    }

    /**
     * The filter item starts enabled only when people are listed; the handler enables it later
     * once an answer fills the list.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        filterMenuItem = menu.add(0, R.id.filter_id, 0, ResourceManager.getInstance().getString(R.string.filter_id));
        MenuItemCompat.setShowAsAction(filterMenuItem, MenuItemCompat.SHOW_AS_ACTION_ALWAYS
                | MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);

        if (friends != null && !friends.isEmpty()) {
            filterMenuItem.setEnabled(true);
        } else {
            filterMenuItem.setEnabled(false);
        }

        return true;

    }

    /**
     * Undoes both registrations from onCreate so the dispatcher and the location helper stop
     * calling back into this finished screen.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        filterDialog = null;
        LocateQueryEventDispatcher.getInstance().removeListener(this);
        locationProvider.removeListener(this);
    }

    /**
     * Guards the position against a list that changed since the row was drawn, then opens that
     * user's space by uid.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        if (friends != null && friends.size() > position) {
            NearbyFriend friend = friends.get(position);
            if (friend != null) {
                Intent intent = new Intent(this, UserSpaceActivity.class);
                intent.putExtra("uid", friend.uid);
                ActivityNavigator.startActivitySafely(this, intent);
            }
        }
    }

    /**
     * Reports every item as handled, including ones matched by neither case.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

        case R.id.filter_id:

            showFilterDialog();

            break;

        case android.R.id.home:

            finish();

            break;

        }
        return true;
    }

    /**
     * Code 1 is the request made in unregisterLogoutReceiver. On a grant, a location fix is asked
     * for and the query runs at the current offset. On a refusal, or on an empty result array, the
     * screen closes.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                locationProvider.requestLocation();
                LocateInterface.executePosQuery(queryOffset);
            } else {
                finish();
            }
        }
    }

    /**
     * With a cached unfiltered list, shows it at once; otherwise hides the error views and shows
     * the loading dialog. A new fix is asked for either way, and onLocation runs a fresh
     * first-page query from it; onStop stops the updates.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (isActivityAlive()) {
            friends.clear();
            friends.addAll(HSingApplication.getInstance().nearbyFriends);
            adapter.notifyDataSetChanged();
        } else {
            noDataView.hide();
            noServiceButton.setVisibility(View.GONE);
            loadingDialog.show();
        }

        locationProvider.requestLocation();
    }

    @Override
    protected void onStop() {
        super.onStop();
        locationProvider.stopLocationUpdates();
    }

    /**
     * Offline, turns load-more off and sends message 3, so the handler stops the spinners and
     * shows the no-data view if the list is empty. Otherwise asks for the next 20 results from the
     * last known position with the current filter; for example, the third page is asked for at
     * offset 40.
     */
    @Override
    public void onLoadMore() {
        if (!NetworkMonitor.isNetworkConnected()) {
            adapter.setLoadMoreEnabled(false);
            handler.sendEmptyMessageDelayed(3, 0);
            return;
        }
        queryOffset += 20;
        LocateInterface.setPosQueryOpt(latitude, longitude, 10000, 1440, 20, filterType);
        LocateInterface.executePosQuery(queryOffset);
        AppLogger.info("location=======", "LocateQueryEventDispatcher executePosQuery");
    }

    @Override
    public void onChatCode(int code) {
        if (code == 2) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (loadingDialog != null) {
                        loadingDialog.hide();
                    }
                    if (adapter != null) {
                        adapter.setLoadMoreEnabled(true);
                    }
                    if (refreshLayout != null) {
                        refreshLayout.setRefreshing(false);
                    }
                }
            });
        }
    }

    @Override
    public void onChatNotice(String s) {
    }

    /**
     * Asks for the first page again without clearing the list; the old rows stay until the answer,
     * parsed at offset 0, replaces them. Offline, the spinner stops and message 3 is sent.
     */
    @Override
    public void onRefresh() {
        if (!NetworkMonitor.isNetworkConnected()) {
            refreshLayout.setRefreshing(false);
            handler.sendEmptyMessageDelayed(3, 0);
            return;
        }
        queryOffset = 0;
        LocateInterface.setPosQueryOpt(latitude, longitude, 10000, 1440, 20, filterType);
        LocateInterface.executePosQuery(queryOffset);

        AppLogger.info("location=======", "LocateQueryEventDispatcher executePosQuery");
    }

    /**
     * 位置变化回调
     * @param location 当前位置
     * @param timeout 是否超时
     */
    @Override
    public void onLocation(Location location, boolean timeout) {
        // With no fix, only restores the last stored position and runs no query. The application's
        // fields are stored crosswise, with its longitude field holding the latitude, so they are
        // read back crosswise here and in onLocationError.
        if (location == null) {
            latitude = HSingApplication.getInstance().longitude;
            longitude = HSingApplication.getInstance().latitude;
            return;
        }
        if (noDataView != null && noServiceButton != null) {
            noDataView.hide();
            noServiceButton.setVisibility(View.GONE);
        }

        // A new fix always restarts from the first page. The options take the fix directly,
        // because the fields are updated only below.
        queryOffset = 0;
        LocateInterface.setPosQueryOpt(location.getLatitude(), location.getLongitude(), 10000, 1440, 20, filterType);
        LocateInterface.executePosQuery(queryOffset);
        AppLogger.info("location=======", "LocateQueryEventDispatcher executePosQuery");

        // Stored crosswise as noted above; the chained assignment also updates this screen's
        // fields for later refreshes and pages.
        HSingApplication.getInstance().longitude = latitude = location.getLatitude();
        HSingApplication.getInstance().latitude = longitude = location.getLongitude();

    }

    /**
     * Runs on the main thread after each answer or offline action. Every message first stops the
     * spinners and sets load-more: a page shorter than 20, counted after users without profile
     * info were removed, turns it off. Message 0 follows a first page and 2 a later one, both
     * after postToFriends has updated the list; 1 follows an empty page or a non-zero result and
     * shows a toast; 3 and any other value show the no-data view only when nothing is listed.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (refreshLayout != null) {
                refreshLayout.setRefreshing(false);
            }
            if (loadingDialog != null) {
                loadingDialog.hide();
            }
            if (fetchedFriends.size() < 20) {
                adapter.setLoadMoreEnabled(false);
            } else {
                adapter.setLoadMoreEnabled(true);
            }
            if (filterMenuItem != null && friends != null && !friends.isEmpty()) {
                filterMenuItem.setEnabled(true);
            }
            switch (msg.what) {
            case 0:
                adapter.notifyDataSetChanged();
                noDataView.hide();
                noServiceButton.setVisibility(View.GONE);
                break;
            case 1:
                adapter.notifyDataSetChanged();
                ToastUtils.showTextRes(NearbyFriendsActivity.this, R.string.net_is_invalid_tip);
                break;
            case 2:
                adapter.notifyDataSetChanged();
                noDataView.hide();
                noServiceButton.setVisibility(View.GONE);
                break;
            default:
                if (friends == null || friends.isEmpty()) {
                    noDataView.setNoDataText(R.string.no_data);
                    noDataView.showNoData();
                    noServiceButton.setVisibility(View.GONE);
                }
                break;
            }
        }
    };

    @Override
    public void onChatText(final String str) {

        // Parsing runs off the UI thread. The fetched page is built here, and the shown list and
        // views are only touched on the main looper.
        answers.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Cleared here on the single worker, so each answer starts a fresh page.
                    fetchedFriends.clear();
                    JSONObject obj = new JSONObject(str);
                    int result = obj.getInt("result");
                    if (result == 0) {
                        // Only answers with result 0 are saved; initView replays the latest one on
                        // the next start.
                        AppPrefs.getInstance().putString2("save_local_date", str);
                        String userListJson = obj.getString("user_list");
                        JSONArray jsonArray = new JSONArray(userListJson);

                        ArrayList<Integer> uidList = new ArrayList<>();

                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.optJSONObject(i);
                            NearbyFriend bean = new NearbyFriend();
                            String distanceText = null;
                            // A missing distance, refresh_time or uid key, or invalid JSON
                            // anywhere, throws JSONException and ends in message 3.
                            int distance = jsonObject.getInt("distance");
                            if (distance < 100) {
                                distanceText = "50m";
                            } else if (distance < 100) {
                                distanceText = "100m";
                            } else if (distance < 900) {
                                int c = (distance / 100 * 100);
                                distanceText = (c + 100) + "m";
                            } else if (distance < 1000) {
                                // Distances from 900 to 999 metres all show as one kilometre.
                                distanceText = "1km";
                            } else {
                                // Example: 2340 gives b = 23 + 1 = 24 tenths, shown as "2.4km";
                                // 1950 gives 20 tenths, carried into the kilometres: "2.0km".
                                int b = (distance / 100 + 1);
                                distanceText = b / 10 + "." + b % 10 + "km";
                            }

                            int refreshTime = jsonObject.getInt("refresh_time");
                            int uid = jsonObject.getInt("uid");

                            bean.distance = distanceText;
                            bean.refresh_time = refreshTime;
                            bean.uid = uid;
                            bean.userInfo = null;
                            uidList.add(uid);
                            fetchedFriends.add(bean);

                        }

                        if (fetchedFriends.size() > 0) {

                            // Looks up the profiles of the whole page in one call. A user with no
                            // profile is dropped from the page rather than shown without one.
                            SparseArray<UserInfo> userInfoMap = UserInfoManager.getInstance().getUserInfos(uidList);

                            List<NearbyFriend> needTodel = new ArrayList<NearbyFriend>();
                            for (NearbyFriend friend : fetchedFriends) {

                                UserInfo info = userInfoMap.get(friend.uid);
                                if (info == null) {
                                    needTodel.add(friend);
                                } else {
                                    friend.userInfo = info;
                                }

                            }

                            fetchedFriends.removeAll(needTodel);

                            // A first page replaces what is shown and a later one is appended. The
                            // application's cache is updated only for unfiltered queries, so a men
                            // or women list never becomes the list onStart restores.
                            if (queryOffset == 0) {
                                if (filterType == 0) {
                                    HSingApplication.getInstance().nearbyFriends.clear();
                                    HSingApplication.getInstance().nearbyFriends.addAll(fetchedFriends);
                                }
                                // A copy goes to the main thread because the next answer clears
                                // fetchedFriends on the worker, possibly before the posted change
                                // runs. The message is queued after this post on the same looper,
                                // so the handler sees the updated list.
                                postToFriends(true, new ArrayList<NearbyFriend>(fetchedFriends));
                                handler.sendEmptyMessage(0);
                            } else {
                                if (filterType == 0) {
                                    HSingApplication.getInstance().nearbyFriends.addAll(fetchedFriends);
                                }
                                postToFriends(false, new ArrayList<NearbyFriend>(fetchedFriends));
                                handler.sendEmptyMessage(2);
                            }
                        } else {
                            // An empty page and a non-zero result both lead to the toast, not to
                            // the no-data view; an empty first page leaves no one listed.
                            if (queryOffset == 0) {
                                postToFriends(true, new ArrayList<NearbyFriend>());
                            }
                            handler.sendEmptyMessage(1);
                        }

                    } else {
                        handler.sendEmptyMessage(1);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    // A malformed answer changes no shown list; message 3 shows the no-data view
                    // only if nothing is listed yet.
                    handler.sendEmptyMessage(3);
                }

            }
        });
    }

    /**
     * Moves a page into the shown list on the main looper; clear replaces the list, and otherwise
     * the page is appended. The adapter is notified later, by the handler message sent after this
     * post.
     */
    private void postToFriends(final boolean clear, final List<NearbyFriend> page) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (clear) {
                    friends.clear();
                }
                friends.addAll(page);
            }
        });
    }

    /**
     * Falls back to the last stored position, read crosswise as in onLocation, and hides the
     * loading dialog. Error views are shown only when no cached list is there to show: code 0
     * shows a load failure with the settings button hidden, and any other code shows the GPS
     * failure text with the button that opens location settings.
     */
    @Override
    public void onLocationError(int errorCode) {
        latitude = HSingApplication.getInstance().longitude;
        longitude = HSingApplication.getInstance().latitude;

        if (loadingDialog != null) {
            loadingDialog.hide();
        }
        if (!isActivityAlive()) {
            if (noDataView == null || noServiceButton == null) {
                return;
            }
            if (errorCode == 0) {
                noDataView.showLoadFail();
                noServiceButton.setVisibility(View.INVISIBLE);
            } else {
                noDataView.setNoDataText(R.string.fail_gps);
                noDataView.showNoData();
                noServiceButton.setVisibility(View.VISIBLE);
            }
        }
    }
}
