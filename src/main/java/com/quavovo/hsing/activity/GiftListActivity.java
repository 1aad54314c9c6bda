/*
 * Shows a paged, pull-to-refresh list of the gifts sent to one song, ranked by charm. onCreate
 * reads the song id and the two totals from the intent, builds the views and loads the first page.
 * Swipe refresh, a tap on the no-data view and the adapter's load-more callback all go through
 * loadPage, which checks the network and the busy flag before requestGiftRank sends a GET with
 * from/len. The callback parses response_data into items and passes them to onGiftsLoaded, which
 * clears the busy flag, replaces or appends rows according to the stored offset, and tells the
 * adapter whether more pages exist.
 */
package com.quavovo.hsing.activity;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.adapter.GiftListAdapter;
import com.quavovo.hsing.listener.LoadMoreListener;
import com.quavovo.hsing.model.FriendsSongGiftItem;
import com.quavovo.hsing.utils.ApiConfig;
import com.quavovo.hsing.utils.ToolbarHelper;
import com.quavovo.hsing.utils.http.ApiClient;
import com.quavovo.hsing.utils.http.NetworkMonitor;
import com.quavovo.hsing.views.LoadingDialog;
import com.quavovo.hsing.views.NoDataView2;
import com.quavovo.hsing.views.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GiftListActivity extends BasicActivity implements SwipeRefreshLayout.OnRefreshListener, LoadMoreListener, View.OnClickListener {
    private int songId;
    private RecyclerView recyclerView;

    private NoDataView2 noDataView;

    private SwipeRefreshLayout refreshLayout;
    private LoadingDialog loadingDialog;

    /**
     * Allows one request at a time; it is set in loadPage and cleared only in onGiftsLoaded.
     */
    private boolean isLoading = false;
    /**
     * Becomes true after an empty page or one shorter than 20 items, and makes onLoadMore do
     * nothing.
     */
    private boolean noMoreData;

    private GiftListAdapter adapter;
    private ArrayList<FriendsSongGiftItem> gifts;
    private LinearLayoutManager layoutManager;

    /**
     * Offset of the request in flight, kept in a field because the callback reads it to decide
     * between replacing and appending.
     */
    private int offset;

    /**
     * Totals from the intent, given to the adapter each time page zero loads.
     */
    private int totalFlowerValue;
    private int totalCharmValue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gift_list);

        ToolbarHelper.setTitleResourceWithListener(getToolbar(), this, R.string.gift_list_title, backListener);

        if (getIntent() != null) {
            // Extras that are absent default to 0.
            this.songId = getIntent().getIntExtra("song_id", 0);
            this.totalCharmValue  = getIntent().getIntExtra("total_charm_value", 0);
            this.totalFlowerValue = getIntent().getIntExtra("total_flower_value", 0);
        }
        initView();
        loadingDialog.show();
        loadPage(0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A dialog still showing when the activity is destroyed would leak its window.
        if ( loadingDialog != null && loadingDialog.isShowing() ) {
            loadingDialog.dismiss();
        }
    }

    private void initView() {
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.gift_list_refresh_layout);
        refreshLayout.setProgressViewOffset(false, 0, 100);
        refreshLayout.setColorSchemeResources(R.color.orange);
        refreshLayout.setOnRefreshListener(this);

        layoutManager = new LinearLayoutManager(this);
        recyclerView = (RecyclerView) findViewById(R.id.gift_list_recycler);

        noDataView = (NoDataView2) findViewById(R.id.gift_list_no_data);
        noDataView.setVisibility(View.GONE);
        noDataView.setOnClickListener(this);

        loadingDialog = new LoadingDialog(this);

        gifts = new ArrayList<>();
        adapter = new GiftListAdapter(this, gifts);
        adapter.setLoadMoreListener(this);

        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
    }

    /**
     * Fires when the adapter reaches its end.
     */
    @Override
    public void onLoadMore() {
        if (noMoreData) {
            return;
        }
        // The next offset is the number of rows already shown, so after two full pages the request
        // asks for from=40.
        loadPage(gifts.size());
    }

    @Override
    public void onRefresh() {
        loadPage(0);
    }

    private void loadPage(int offset) {
        if ( ! NetworkMonitor.isNetworkConnected() ) {
            loadingDialog.dismiss();
            refreshLayout.setRefreshing(false);
            ToastUtils.showTextResource(this, R.string.net_is_invalid_tip);
            // Only a failed first page shows the empty view; a failed later page keeps the rows
            // already listed.
            if (offset == 0) {
                noDataView.setVisibility(View.VISIBLE);
                noDataView.setNoDataText(R.string.no_data);
            }
            return;
        }
        if ( ! isLoading) {
            isLoading = true;
            this.offset = offset;
            requestGiftRank(songId);
        } else {
            // A second request while one is pending is dropped and only the spinner stops; the
            // pending request's result still arrives and is applied.
            refreshLayout.setRefreshing(false);
        }
    }

    private void requestGiftRank(int song_id) {
        // Page size; it must match the 20 used in onGiftsLoaded's short-page test, or paging stops
        // too early or too late.
        int count = 20;
        HashMap<String, Object> map = new HashMap<>();
        map.put("action",  "GetGiftRankByCharm");
        map.put("uid",     HSingApplication.getInstance().getUid());
        map.put("token",   HSingApplication.getInstance().getToken());
        map.put("sid",     song_id);
        // Reads the field that loadPage set just before this call.
        map.put("from", offset);
        map.put("len",   count);
        ApiClient.request(ApiConfig.indexUrl, "GetGiftRankByCharm", ApiClient.HttpMethod.GET, map,
                new ApiClient.Callback() {
                    @Override public void onResult(int requestCode, String json, int state_code, Object extra_data) {
                        refreshLayout.setRefreshing(false);
                        // Any requestCode other than 200 counts as a failure and nothing is
                        // parsed.
                        if ( requestCode == 200 ) {
                            ArrayList<FriendsSongGiftItem> result = new ArrayList<>();
                            try {
                                JSONObject json_obj  = new JSONObject(json);
                                JSONArray json_array = json_obj.getJSONArray("response_data");
                                for (int i = 0; i < json_array.length(); i++) {
                                    FriendsSongGiftItem item =
                                            FriendsSongGiftItem.parseFriendsSongGiftItemFromJson(json_array.getJSONObject(i));
                                    result.add(item);
                                }
                                onGiftsLoaded(true, result);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                onGiftsLoaded(false, null);
                            }
                        } else {
                            onGiftsLoaded(false, null);
                        }

                    }
                }, 0, String.valueOf(count));
    }

    private void onGiftsLoaded(boolean is_ok, ArrayList<FriendsSongGiftItem> result) {
        loadingDialog.dismiss();
        refreshLayout.setRefreshing(false);
        // Clearing the flag here is what lets the next loadPage go ahead.
        isLoading = false;
        if (is_ok) {
            if (result != null && result.size() > 0) {
                noMoreData = false;
                noDataView.setVisibility(View.GONE);
                // a short page means the server has nothing more to send
                if (result.size() < 20) {
                    // For example, 13 items end paging, while exactly 20 keep it on, so the next
                    // request may return an empty page that lands in the else branch.
                    noMoreData = true;
                }
                // Offset zero is a first load, refresh or retry, so the old rows are dropped and
                // the totals are applied again.
                if (offset == 0) {
                    gifts.clear();
                    adapter.setTotals(totalCharmValue, totalFlowerValue);
                }
                gifts.addAll(result);
                adapter.notifyDataSetChanged();
            } else {
                // An empty later page only stops paging and leaves the existing rows in place.
                noMoreData = true;
                if (offset == 0) {
                    gifts.clear();
                    adapter.notifyDataSetChanged();
                    noDataView.setVisibility(View.VISIBLE);
                    noDataView.setNoDataText(R.string.no_data);
                }
            }
            // Lets the adapter decide whether to keep offering load-more at the end of the list.
            adapter.setHasMore( ! noMoreData);
        } else {
            // Both failure callers pass null, so the empty view appears only when no rows are
            // listed.
            if (gifts.size() <= 0  && (result == null || result.isEmpty()) ) {
                noDataView.setVisibility(View.VISIBLE);
                noDataView.setNoDataText(R.string.no_data);
            }
        }
    }

    @Override
    public void onClick(View view) {
        // A tap on the no-data view retries from the first page with the loading dialog shown.
        noDataView.setVisibility(View.GONE);
        loadingDialog.show();
        loadPage(0);
    }
}
