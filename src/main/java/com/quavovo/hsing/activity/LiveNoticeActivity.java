/*
 * Lists the anchors returned by KtvAnchorManager, with a per-row live-notice tips switch, and
 * opens a user's space when a row is tapped. Requests are tagged with requestFlag (this activity's
 * hashCode), and callbacks carrying any other flag are dropped, because the singleton manager
 * notifies every registered listener. onAnchorsLoaded fills the list, and onTipsSwitched updates
 * one row's tips_status after a toggle. The listener is registered in onCreate and removed in
 * onDestroy.
 */
package com.quavovo.hsing.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.adapter.LiveNoticeAdapter;
import com.quavovo.hsing.listener.AnchorSelectListener;
import com.quavovo.hsing.model.LiveKRoom;
import com.quavovo.hsing.model.LiverInfo;
import com.quavovo.hsing.model.UserItem;
import com.quavovo.hsing.utils.ActivityNavigator;
import com.quavovo.hsing.utils.KtvAnchorManager;
import com.quavovo.hsing.utils.ToolbarHelper;
import com.quavovo.hsing.utils.http.NetworkMonitor;
import com.quavovo.hsing.views.LoadingDialogView;
import com.quavovo.hsing.views.NoDataView2;
import com.quavovo.hsing.views.ToastUtils;

import java.util.ArrayList;

public class LiveNoticeActivity extends BasicActivity implements KtvAnchorManager.KtvAnchorListener, AnchorSelectListener, View.OnClickListener {
    private NoDataView2 noDataView;
    private LiveNoticeAdapter adapter;
    private RecyclerView liveNoticeList;
    private ArrayList<LiverInfo> liverList;
    /**
     * Tag that is passed to both the adapter and the manager; it must be set before the adapter is
     * built, which initView does.
     */
    private int requestFlag;
    private LoadingDialogView loadingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_notice);
        ToolbarHelper.setTitleResourceWithListener(getToolbar(), this, R.string.live_notify, backListener);
        KtvAnchorManager.getInstance().addListener(this);
        initView();
        loadLiveNotices();
    }

    /**
     * When offline, only the load-failed view and a toast are shown; no request is sent, and a tap
     * on the no-data view calls this again.
     */
    private void loadLiveNotices() {
        if (NetworkMonitor.isNetworkConnected()) {
            if (null != noDataView) noDataView.hide();
            if (null != loadingView) loadingView.show();
            KtvAnchorManager.getInstance().getAnchorTipsSwitch(requestFlag);
        } else {
            if (null != noDataView) noDataView.showLoadFail();
            ToastUtils.showTextRes(HSingApplication.getInstance(), R.string.net_is_invalid_tip);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.no_data_root_layout:
                loadLiveNotices();
                break;
        }

    }

    private void initView() {
        loadingView = findViewById(R.id.loading_view);
        noDataView = findViewById(R.id.no_data_view);
        noDataView.setNoDataText(R.string.no_focus_live_2);
        noDataView.setOnClickListener(this);
        noDataView.showNoData();
        liveNoticeList = findViewById(R.id.live_notice_rv);
        liveNoticeList.setHasFixedSize(true);
        liveNoticeList.setLayoutManager(new LinearLayoutManager(this));
        ((SimpleItemAnimator) liveNoticeList.getItemAnimator()).setSupportsChangeAnimations(false);
        liverList = new ArrayList<>();
        requestFlag = hashCode();
        adapter = new LiveNoticeAdapter(this, liverList, this, requestFlag);
        liveNoticeList.setAdapter(adapter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        KtvAnchorManager.getInstance().removeListener(this);
    }

    @Override
    public void onLiveRoomsLoaded(boolean result, ArrayList<LiveKRoom> liveList, ArrayList<UserItem> anchorList, int loadFlag) {

    }

    /**
     * Reads flag, uid, status and position from the bundle. The row is updated only when its
     * anchor's uid still matches. On success it takes the requested status; on failure it takes
     * the opposite of the requested status, so a failed request for 1 leaves 0.
     */
    @Override
    public void onTipsSwitched(boolean result, Object data) {
        Bundle bundle = (Bundle) data;
        if (null == bundle) return;
        int flag = bundle.getInt("flag");
        if (Integer.valueOf(flag) != requestFlag) return;
        int uid = bundle.getInt("uid");
        int status = bundle.getInt("status");
        int pos = bundle.getInt("position");
        LiverInfo info = liverList.get(pos);
        if (info.userInfo.uid == uid) {
            if (result) {
                info.tips_status = status;
            } else {
                info.tips_status = status == 0 ? 1 : 0;
            }
            adapter.notifyItemChanged(pos);
        }
    }

    /**
     * The loading view is hidden before the flag check, so any anchors callback hides it. A null
     * or empty result shows the empty view but keeps the rows already in the list, and a non-empty
     * result with loaded false changes nothing.
     */
    @Override
    public void onAnchorsLoaded(boolean loaded, ArrayList<LiverInfo> allLiver, int loadFlag) {
        if (null != loadingView) loadingView.hide();
        if (requestFlag != loadFlag) return;
        if (null == allLiver || allLiver.isEmpty()) {
            noDataView.showNoData();
        } else if (loaded) {
            liverList.clear();
            liverList.addAll(allLiver);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onAnchorSelect(int containerId, int position, Object model) {
        switch (containerId) {
            case R.id.click_rl:
                LiverInfo info = (LiverInfo) model;
                Intent intent = new Intent(this, UserSpaceActivity.class);
                intent.putExtra("uid", info.userInfo.uid);
                ActivityNavigator.startActivitySafely(this, intent);
                break;
        }
    }
}
