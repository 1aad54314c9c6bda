/*
 * Shows a list of event banners, first from a cache and then from the network. On create it
 * registers with the shared ActivityListManager and asks for cached entries tagged 9001. The cache
 * callback fills the list and then starts a network request tagged 9002, whose callback replaces
 * the list. The success field remembers whether the cache load worked, and that decides whether a
 * loading dialog or a failure view is shown. Tapping a banner either lets the banner act on its
 * own or opens it in ActivityWebActivity.
 */
package com.quavovo.hsing.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.adapter.BannerAdapter;
import com.quavovo.hsing.model.Banner;
import com.quavovo.hsing.utils.ActivityListManager;
import com.quavovo.hsing.utils.ActivityNavigator;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.ToolbarHelper;
import com.quavovo.hsing.utils.http.NetworkMonitor;
import com.quavovo.hsing.views.LoadingDialog;
import com.quavovo.hsing.views.NoDataView2;
import com.quavovo.hsing.views.ToastUtils;

import java.util.ArrayList;

public class ActivityActivity extends BasicActivity implements View.OnClickListener, AdapterView.OnItemClickListener,
        ActivityListManager.ActivityListListener
{
    private ListView listView;
    /**
     * Backing list shared with bannerAdapter; it is cleared and refilled in place so the adapter
     * keeps seeing the same list object.
     */
    private ArrayList<Banner> banners;
    private BannerAdapter bannerAdapter;
    private NoDataView2 noDataView;
    private LoadingDialog loadingDialog;
    /**
     * Set only by the cache callback. True means cached entries are on screen, so the network
     * refresh runs without a dialog and a lost connection does not cover them with the failure
     * view.
     */
    private boolean success;

    private void registerLogoutReceiver() {
        // 先显示缓存活动
        ActivityListManager.getInstance().loadCachedActivities(1, 9001);
    }

    /**
     * Starts the network refresh. With no connection it shows a toast instead and, when no cache
     * is shown, the load-fail view; the retry click also lands here.
     */
    private void isActivityAlive() {
        if (NetworkMonitor.isNetworkConnected()) {
            if (noDataView != null) {
                noDataView.hide();
            }
            if (!success) {
                loadingDialog.show();
            }
            ActivityListManager.getInstance().requestActivities(1, 9002);
        } else {
            ToastUtils.showTextRes(HSingApplication.getInstance(), R.string.net_is_invalid_tip);
            if (!success) {
                noDataView.showLoadFail();
            }
        }
    }

    private void initView()
    {
        TextView tvInvalidTip = (TextView) findViewById(R.id.tv_net_is_invalid_tip);
        tvInvalidTip.setText(ResourceManager.getInstance().getString(R.string.net_is_invalid_tip));
        loadingDialog = new LoadingDialog(this);

        noDataView = (NoDataView2) findViewById(R.id.no_data_view);
        noDataView.setNoDataText(R.string.no_activity);
        noDataView.setOnClickListener(this);
        listView = (ListView) findViewById(R.id.activity_activity_lv);

        banners = new ArrayList<Banner>();
        bannerAdapter = new BannerAdapter(this, banners);
        listView.setAdapter(bannerAdapter);
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onActivityListResult(boolean success, ArrayList<Banner> banners, String error, int requestId)
    {
        // The dialog is null once onDestroy has run, and a result may still arrive after that.
        if (loadingDialog != null) {
            loadingDialog.hide();
        }
        // A failure or another request id leaves the list untouched. A successful but null list
        // only refreshes the adapter and may then show the empty view.
        if (success && requestId == 9002) {
            if (banners != null) {
                this.banners.clear();
                this.banners.addAll(banners);
            }
            bannerAdapter.notifyDataSetChanged();
            if (this.banners.isEmpty()) {
                noDataView.showNoData();
            }
        }
    }

    @Override
    public void onCachedActivityList(boolean success, ArrayList<Banner> banners, int requestId) {
        this.success = success;
        if (success && requestId == 9001) {
            this.banners.clear();
            this.banners.addAll(banners);
            bannerAdapter.notifyDataSetChanged();
        }
        // The network request follows every cache result, whether or not the cache held data.
        isActivityAlive();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.no_data_root_layout) {
            // empty的重拾按钮
            isActivityAlive();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activity);
        ToolbarHelper.setTitleResourceWithListener(getToolbar(), this, R.string.activity, backListener);
        initView();
        // The listener is added before the cache load starts, so the cache result has a registered
        // receiver.
        ActivityListManager.getInstance().addListener(this);
        registerLogoutReceiver();
    }

    @Override
    protected void onDestroy() {
        // Unregistering stops the singleton manager from calling into, and holding, this destroyed
        // screen.
        ActivityListManager.getInstance().removeListener(this);
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Banner info = banners.get(position);
        // When goToAppUrl returns true nothing more happens here. Otherwise the web screen gets
        // the banner itself, its name as title and its link as URL.
        if (!info.goToAppUrl()) {
            Intent intent = new Intent(ActivityActivity.this, ActivityWebActivity.class);
            intent.putExtra("extra_object", info);
            intent.putExtra("actionbar_title", info.mName);
            intent.putExtra("base_webview_url", info.mLink);
            intent.putExtra("isNoShowBottomTool", true);
            ActivityNavigator.startActivitySafely(ActivityActivity.this, intent);
        }
    }
}
