/*
 * Shows who listened either to the current user's songs, as a vertical list, or to one song, as a
 * three-column grid, depending on an intent extra. onCreate registers with ListenHistoryManager,
 * binds views and reads the extras, and then refreshPage builds the matching adapter and starts
 * the first load. In "my listeners" mode the first load reads cached data, and
 * onCachedListenHistory then asks the network for page 0. Results arrive in onMyListenHistory or
 * onSongListenHistory, which use the shared isLoadMore flag to decide between replacing and
 * appending. Each successful result saves a cursor for paging and retries, and non-VIP users see
 * at most three entries and no paging.
 */
package com.quavovo.hsing.activity;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.adapter.ListenerAdapter;
import com.quavovo.hsing.adapter.ListenerAdapter2;
import com.quavovo.hsing.listener.ItemClickListener;
import com.quavovo.hsing.listener.LoadMoreListener;
import com.quavovo.hsing.model.ListenerItem;
import com.quavovo.hsing.utils.ActivityNavigator;
import com.quavovo.hsing.utils.ApiConfig;
import com.quavovo.hsing.utils.ListenHistoryManager;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.ScreenUtils;
import com.quavovo.hsing.utils.UserInfoManager;
import com.quavovo.hsing.utils.StringUtils;
import com.quavovo.hsing.utils.ToolbarHelper;
import com.quavovo.hsing.utils.http.NetworkMonitor;
import com.quavovo.hsing.views.LoadingDialog;
import com.quavovo.hsing.views.NoDataView2;
import com.quavovo.hsing.views.ToastUtils;

import java.util.ArrayList;
import java.util.Locale;

public class ListenersActivity extends BasicActivity implements View.OnClickListener, ItemClickListener, ListenHistoryManager.ListenHistoryListener, LoadMoreListener {
    /**
     * Intent extra keys; the song id is read only in FROM_ACTIVITY_THIS_SONG mode.
     */
    public static final String KEY_FROM_ACTIVITY = "from_activity";
    public static final String KEY_SONG_ID = "song_id";

    /**
     * Also the mode used when the intent carries no KEY_FROM_ACTIVITY extra, because
     * parseIntentArgs passes it as the default.
     */
    public static final int FROM_ACTIVITY_MY_LISTENER = 1;
    public static final int FROM_ACTIVITY_THIS_SONG = 2;

    /**
     * Set by the latest loadMyListeners or loadThisSongListeners call (true when the cursor is
     * non-zero), so each callback reads it according to the most recent request: append when true,
     * replace when false.
     */
    private boolean isLoadMore;

    private LoadingDialog loadingDialog;

    private TextView todayListenersText;
    private TextView totalListenersText;
    private LinearLayout dataLayout;
    private RelativeLayout listenerSongLayout;
    private RelativeLayout thisSongLayout;
    private RelativeLayout mySongLayout;
    private RecyclerView listenerListView;
    private Button openVipButton;
    private LinearLayout openVipTipLayout;
    private RecyclerView gridView;
    private NoDataView2 noDataView;
    private ListenerAdapter listAdapter;
    private ArrayList<ListenerItem> myListeners, thisSongListeners;
    private ListenerAdapter2 gridAdapter;
    private int fromActivity;
    /**
     * A value of 0 means the first page; each cursor is overwritten only by a successful callback
     * for its own mode, and onLoadMore and the retry click reuse it.
     */
    private long lastMyCursor = 0, lastThisSongCursor = 0;
    private int songId;
    /**
     * Read from the current user in refreshPage, before either adapter is set up, because the
     * setup methods and callbacks branch on it.
     */
    private boolean isVip;

    /**
     * Creates a new backing list on each call, so any earlier entries are dropped; the VIP tip
     * visibility depends on isVip, so refreshPage must read isVip first.
     */
    private void setupListAdapter() {
        myListeners = new ArrayList<>();
        listAdapter = new ListenerAdapter(this, myListeners);
        listAdapter.setListener(this);
        listAdapter.setLoadMoreListener(this);
        if (isVip) {
            openVipTipLayout.setVisibility(View.GONE);
        } else {
            openVipTipLayout.setVisibility(View.VISIBLE);
        }
        listenerListView.setLayoutManager(new LinearLayoutManager(this));
        listenerListView.setItemAnimator(null);
        listenerListView.setHasFixedSize(true);
        listenerListView.setAdapter(listAdapter);
    }

    private void setupGridAdapter() {
        thisSongListeners = new ArrayList<>();
        gridAdapter = new ListenerAdapter2(this, thisSongListeners);
        gridAdapter.setClickListener(this);
        gridAdapter.setLoadMoreListener(this);
        // Three vertical columns; listenerList items are placed into the staggered grid by
        // ListenerAdapter2.
        StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL);
        if (isVip) {
            openVipTipLayout.setVisibility(View.GONE);
        } else {
            openVipTipLayout.setVisibility(View.VISIBLE);
        }
        gridView.setScrollbarFadingEnabled(false);
        gridView.setLayoutManager(layoutManager);
        gridView.setItemAnimator(null);
        gridView.setHasFixedSize(true);
        gridView.setAdapter(gridAdapter);
        // Pads each grid cell equally on left and right so the three fixed-width columns spread
        // evenly across the screen width.
        gridView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                ((RecyclerView.LayoutParams) view.getLayoutParams()).getViewAdapterPosition();
                // equal horizontal spacing around the three 104.67dp columns
                int leftRight = ((ScreenUtils.getScreenWidth() - ScreenUtils.dipToPx(104.67f) * 3) / 6);
                // For example, with a 1080 px screen and a column width of 314 px from dipToPx,
                // (1080 - 942) / 6 = 23 px on each side, which uses up the 138 px of spare width;
                // integer division drops any remainder.
                outRect.set(leftRight, 0, leftRight, 0);
            }
        });
    }

    private void loadInitialData() {
        refreshPage();
    }

    /**
     * Only the two known modes set a title; any other value leaves the title unset and also makes
     * refreshPage do nothing. songId defaults to 0 when the extra is missing.
     */
    private void parseIntentArgs() {
        fromActivity = getIntent().getIntExtra(KEY_FROM_ACTIVITY, FROM_ACTIVITY_MY_LISTENER);
        if (fromActivity == FROM_ACTIVITY_MY_LISTENER) {
            ToolbarHelper.setTitleResourceWithListener(getToolbar(), this, R.string.listener_of_my_song, backListener);
        } else if (fromActivity == FROM_ACTIVITY_THIS_SONG) {
            songId = getIntent().getIntExtra(KEY_SONG_ID, 0);
            ToolbarHelper.setTitleResourceWithListener(getToolbar(), this, R.string.listener_of_this_song, backListener);
        }
    }

    private void setClickListeners() {
        openVipButton.setOnClickListener(this);
    }

    /**
     * Chooses which of the two layouts is visible, builds that adapter and requests the first page
     * (cursor 0).
     */
    private void refreshPage() {
        isVip = UserInfoManager.getInstance().getCurrentUser().isVip();
        if (fromActivity == FROM_ACTIVITY_MY_LISTENER) {
            mySongLayout.setVisibility(View.VISIBLE);
            thisSongLayout.setVisibility(View.GONE);
            setupListAdapter();
            loadMyListeners(0);
        } else if (fromActivity == FROM_ACTIVITY_THIS_SONG) {
            thisSongLayout.setVisibility(View.VISIBLE);
            mySongLayout.setVisibility(View.GONE);
            setupGridAdapter();
            loadThisSongListeners(0);
        }
    }

    /**
     * A cursor of 0 loads the cache through loadCachedListeners, and that callback then starts the
     * network request for page 0; a non-zero cursor goes straight to the network. When offline, a
     * toast and the load-failed view are shown, but isLoadMore has already been updated.
     */
    private void loadMyListeners(long cursor) {
        isLoadMore = !(cursor == 0);
        if (NetworkMonitor.isNetworkConnected()) {
            noDataView.hide();
            showLoading();
            if (isLoadMore) {
                ListenHistoryManager.getInstance().requestMyListenHistory(cursor);
            } else {
                ListenHistoryManager.getInstance().loadCachedListeners();
            }
        } else {
            ToastUtils.showTextRes(HSingApplication.getInstance(), R.string.net_is_invalid_tip);
            noDataView.showLoadFail();
        }
    }

    /**
     * Song mode has no cache step, so page 0 and later pages both go straight to
     * requestSongListenHistory for songId.
     */
    private void loadThisSongListeners(long cursor) {
        isLoadMore = !(cursor == 0);
        if (NetworkMonitor.isNetworkConnected()) {
            showLoading();
            ListenHistoryManager.getInstance().requestSongListenHistory(songId, cursor);
        } else {
            noDataView.showLoadFail();
            ToastUtils.showTextRes(HSingApplication.getInstance(), R.string.net_is_invalid_tip);
        }
    }

    private void hideLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    /**
     * dataLayout starts hidden and is shown only once a callback returns a non-empty list.
     */
    private void initView() {
        ((TextView) findViewById(R.id.this_song_black_view)).setText(ResourceManager.getInstance().getString(R.string.who_listened_last));
        ((TextView) findViewById(R.id.tv_become_vip_tip)).setText(ResourceManager.getInstance().getString(R.string.become_vip_tip));
        loadingDialog = new LoadingDialog(this);
        noDataView = (NoDataView2) findViewById(R.id.no_data_view);
        noDataView.setOnClickListener(this);
        todayListenersText = (TextView) findViewById(R.id.today_listeners_tv);
        totalListenersText = (TextView) findViewById(R.id.total_listeners_tv);
        dataLayout = (LinearLayout) findViewById(R.id.data_layout);
        dataLayout.setVisibility(View.GONE);
        listenerSongLayout = (RelativeLayout) findViewById(R.id.listener_song_rlayout);
        thisSongLayout = (RelativeLayout) findViewById(R.id.listener_this_song_rlayout);
        mySongLayout = (RelativeLayout) findViewById(R.id.listener_my_song_rlayout);
        listenerListView = (RecyclerView) findViewById(R.id.listener_list_rv);
        gridView = (RecyclerView) findViewById(R.id.listener_grid_rv);
        openVipButton = (Button) findViewById(R.id.open_vip_btn);
        openVipButton.setText(ResourceManager.getInstance().getString(R.string.open_vip));
        openVipTipLayout = (LinearLayout) findViewById(R.id.open_vip_tip_llayout);
    }

    private void showLoading() {
        if (loadingDialog != null) {
            loadingDialog.show();
        }
    }

    /**
     * The container id tells which adapter raised the click: total_llayout indexes the grid's
     * thisSongListeners, and total_rlayout indexes the list's myListeners.
     */
    @Override
    public void onItemClick(int containerId, int position) {
        switch (containerId) {
            case R.id.total_llayout:
                Intent intent = new Intent(this, UserSpaceActivity.class);
                intent.putExtra("uid", Integer.valueOf(thisSongListeners.get(position).getUid()));
                ActivityNavigator.startActivitySafely(this, intent);
                break;
            case R.id.total_rlayout:
                Intent intent1 = new Intent(this, UserSpaceActivity.class);
                intent1.putExtra("uid", Integer.valueOf(myListeners.get(position).getUid()));
                ActivityNavigator.startActivitySafely(this, intent1);
                break;
        }
    }

    /**
     * Uses the saved cursor; while it is still 0 the call counts as a fresh load (isLoadMore
     * false), not an append.
     */
    @Override
    public void onLoadMore() {
        if (fromActivity == FROM_ACTIVITY_MY_LISTENER) {
            loadMyListeners(lastMyCursor);
        } else if (fromActivity == FROM_ACTIVITY_THIS_SONG) {
            loadThisSongListeners(lastThisSongCursor);
        }
    }

    /**
     * A tap on the no-data view retries from the last saved cursor, so a failure before any
     * success restarts from the first page.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.no_data_root_layout:
                noDataView.hide();
                //重新加载数据
                if (fromActivity == FROM_ACTIVITY_MY_LISTENER) {
                    loadMyListeners(lastMyCursor);
                } else if (fromActivity == FROM_ACTIVITY_THIS_SONG) {
                    loadThisSongListeners(lastThisSongCursor);
                }
                break;
            case R.id.open_vip_btn:
                Intent intent = new Intent(this, BaseWebViewActivity.class);
                intent.putExtra("base_webview_url", ApiConfig.joinVipUrl);
                startActivity(intent);
                break;
        }
    }

    /**
     * The listener is registered before any load so that no callback is missed, and initView runs
     * before parseIntentArgs and loadInitialData because both use the bound views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_listeners);
        ListenHistoryManager.getInstance().addListener(this);
        initView();
        parseIntentArgs();
        loadInitialData();
        setClickListeners();
    }

    /**
     * Unregisters so the singleton manager stops calling into this destroyed activity, and drops
     * the dialog so later showLoading or hideLoading calls do nothing.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        ListenHistoryManager.getInstance().removeListener(this);
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    /**
     * Shows cached data at once. Whether or not the cache succeeded, and in either mode, it then
     * requests network page 0 when connected. Non-VIP users get only the first entries; for
     * example, a cache of 5 shows 3, and a cache of 2 shows both. The loading dialog is hidden
     * here only on success; otherwise it stays until the network callback.
     */
    @Override
    public void onCachedListenHistory(boolean success, int newTodayUserNum, int newTotalListenNumber, ArrayList<ListenerItem> listenerList) {
        if (isFinishing()) return;
        //本地缓存的收听名单数据
        if (success && fromActivity == FROM_ACTIVITY_MY_LISTENER) {
            hideLoading();
            todayListenersText.setText(String.format(Locale.US, ResourceManager.getInstance().getString(R.string.today_listen_num_s), StringUtils.formatCount(newTodayUserNum)));
            totalListenersText.setText(String.format(Locale.US, ResourceManager.getInstance().getString(R.string.total_listen_num_s), StringUtils.formatCount(newTotalListenNumber)));
            int size = listenerList.size();
            myListeners.clear();
            if (isVip) {
                Log.i("TEST", "cache   " + myListeners.size() + " : " + listenerList.size());
                myListeners.addAll(listenerList);
            } else {
                if (size >= 3) {
                    for (int i = 0; i < 3; i++) {
                        myListeners.add(listenerList.get(i));
                    }
                } else {
                    for (int i = 0; i < size; i++) {
                        myListeners.add(listenerList.get(i));
                    }
                }
            }
            listAdapter.notifyDataSetChanged();
        }
        if (NetworkMonitor.isNetworkConnected()) {
            ListenHistoryManager.getInstance().requestMyListenHistory(0);
        } else {
            if (!success) {
                noDataView.showLoadFail();
            }
            ToastUtils.showTextRes(HSingApplication.getInstance(), R.string.net_is_invalid_tip);
        }
    }

    @Override
    public void onMyListenHistory(int newTodayUserNum, int newTotalListenNumber, boolean result, long cursor, ArrayList<ListenerItem> listenerList) {
        if (isFinishing()) return;
        hideLoading();
        if (result && fromActivity == FROM_ACTIVITY_MY_LISTENER) {
            todayListenersText.setText(String.format(Locale.US, ResourceManager.getInstance().getString(R.string.today_listen_num_s), StringUtils.formatCount(newTodayUserNum)));
            totalListenersText.setText(String.format(Locale.US, ResourceManager.getInstance().getString(R.string.total_listen_num_s), StringUtils.formatCount(newTotalListenNumber)));
            int size = listenerList.size();
            if (!isLoadMore) {
                if (size < 20) {
                    listAdapter.setFooterEnabled(true);
                }
            } else {
                listAdapter.setFooterEnabled(false);
            }
            if (size == 0) {
                if (!isLoadMore) {
                    noDataView.setNoDataText(R.string.listen_song_empty);
                    noDataView.showNoData();
                    listAdapter.setHasMore(false);
                }
            } else {
                noDataView.hide();
                dataLayout.setVisibility(View.VISIBLE);
                if (isVip) {
                    if (!isLoadMore) {
                        myListeners.clear();
                    }
                    Log.i("TEST", myListeners.size() + " : " + listenerList.size());
                    myListeners.addAll(listenerList);
                    if (size < 20) {
                        listAdapter.setHasMore(false);
                    } else {
                        listAdapter.setHasMore(true);
                    }
                } else {
                    // Non-VIP users never page: the list is replaced by at most three entries, and
                    // the container is shrunk to fit that many rows.
                    listAdapter.setHasMore(false);
                    myListeners.clear();
                    if (size >= 3) {
                        for (int i = 0; i < 3; i++) {
                            myListeners.add(listenerList.get(i));
                        }
                    } else {
                        for (int i = 0; i < size; i++) {
                            myListeners.add(listenerList.get(i));
                        }
                    }
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) listenerSongLayout.getLayoutParams();
                    // Height is the row height times min(size, 3) plus 8dp; for example, 2 items
                    // at 60 px per row with 8dp = 24 px gives 144 px.
                    layoutParams.height = (int) (getResources().getDimension(R.dimen.std_line_height) * Float.valueOf(size > 3 ? 3 : size) + ScreenUtils.dipToPx(8));
                    listenerSongLayout.setLayoutParams(layoutParams);
                }
            }
            listAdapter.notifyDataSetChanged();
            lastMyCursor = cursor;
        }
    }

    /**
     * Besides the mode, the song id is checked so that a response for a different song is ignored.
     * Unlike the list, the footer here depends only on whether the page has fewer than 20 items,
     * whether or not it is the first page.
     */
    @Override
    public void onSongListenHistory(int songId, int newTodayUserNum, int newTotalListenNumber, boolean result, long cursor, ArrayList<ListenerItem> listenerList) {
        if (isFinishing()) return;
        hideLoading();
        if (result && fromActivity == FROM_ACTIVITY_THIS_SONG && this.songId == songId) {
            todayListenersText.setText(String.format(Locale.US, ResourceManager.getInstance().getString(R.string.today_listen_num_s), StringUtils.formatCount(newTodayUserNum)));
            totalListenersText.setText(String.format(Locale.US, ResourceManager.getInstance().getString(R.string.total_listen_num_s), StringUtils.formatCount(newTotalListenNumber)));
            int size = listenerList.size();
            if (size < 20) {
                gridAdapter.setFooterEnabled(true);
            } else {
                gridAdapter.setFooterEnabled(false);
            }
            if (size == 0) {
                if (!isLoadMore) {
                    noDataView.setNoDataText(R.string.listen_song_empty);
                    noDataView.showNoData();
                    gridAdapter.setHasMore(false);
                }
            } else {
                noDataView.hide();
                dataLayout.setVisibility(View.VISIBLE);
                if (isVip) {
                    if (!isLoadMore) {
                        thisSongListeners.clear();
                    }
                    thisSongListeners.addAll(listenerList);
                    if (size < 20) {
                        gridAdapter.setHasMore(false);
                    } else {
                        gridAdapter.setHasMore(true);
                    }
                } else {
                    gridAdapter.setHasMore(false);
                    thisSongListeners.clear();
                    if (size >= 3) {
                        for (int i = 0; i < 3; i++) {
                            thisSongListeners.add(listenerList.get(i));
                        }
                    } else {
                        for (int i = 0; i < size; i++) {
                            thisSongListeners.add(listenerList.get(i));
                        }
                    }
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) listenerSongLayout.getLayoutParams();
                    // Non-VIP grid mode uses a fixed 215dp container height instead of sizing it
                    // to the row count.
                    layoutParams.height = ScreenUtils.dipToPx(HSingApplication.getInstance(), 215);
                    listenerSongLayout.setLayoutParams(layoutParams);
                    gridView.setScrollbarFadingEnabled(false);
                }
            }
            gridAdapter.notifyDataSetChanged();
            lastThisSongCursor = cursor;
        }
    }

    /**
     * These callbacks are required by ListenHistoryManager.ListenHistoryListener but do nothing on
     * this screen.
     */
    @Override
    public void onNewListenNum(boolean result, int newTodayUserNum, int newTotalListenNumber) {

    }

    @Override
    public void onCheckPermissionResult(boolean result, boolean isCheckApply, int id, int permissionState) {

    }

    @Override
    public void onBuyMusicResult(boolean result, boolean isAuthOpUI, int id, int buyResult) {

    }
}
