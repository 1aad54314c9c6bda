/*
 * Shows the room's microphone queue as a list and keeps it current from native mic and room
 * events. Callbacks from KMicEventDispatcher and RoomEventDispatcher2 only post numbered messages
 * to a Handler, and handleMessage rebuilds the list from KMicJNI and KRoomJNI on the main thread.
 * onActivityCreated must run first: it registers the listeners, reads the arguments, builds the
 * views and the handler, then either applies the current PK status or asks for a list sync. Two
 * header rows offer a sing action, forwarded to an OrderSongListener, and a live action whose
 * visibility depends on the live type and the user's anchor flags.
 */
package com.quavovo.hsing.fragment;

import JNI.pack.KMicJNI;
import JNI.pack.KRoomJNI;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.adapter.OrderSongAdapter2;
import com.quavovo.hsing.dialog.ItemSelectListener;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.event.KMicEventDispatcher;
import com.quavovo.hsing.event.KMicListener;
import com.quavovo.hsing.event.RoomEventDispatcher2;
import com.quavovo.hsing.event.RoomEventListener2;
import com.quavovo.hsing.model.GiftBean;
import com.quavovo.hsing.model.KMicItem;
import com.quavovo.hsing.model.KRoomUserInfo;
import com.quavovo.hsing.model.UserInfo;
import com.quavovo.hsing.request.LiveRouteFetcher;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.UserInfoManager;
import com.quavovo.hsing.views.ConfirmDialog;
import com.quavovo.hsing.views.DialogHandle;
import com.quavovo.hsing.views.LoadingDialog2;
import com.quavovo.hsing.views.LoadingDialogView;
import com.quavovo.hsing.views.NoDataView2;
import com.quavovo.hsing.views.ToastUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Implements both event interfaces itself; only a handful of callbacks are used, and each of those
 * just enqueues a message so that list and adapter changes happen on the thread that created the
 * handler in initViews.
 */
public class OrderedSongFragment extends Fragment implements View.OnClickListener, KMicListener, Handler.Callback, RoomEventListener2 {

    private RecyclerView recyclerView;
    private RelativeLayout singLayout, liveLayout;

    private OrderSongAdapter2 adapter;
    private List<KMicItem> micList;
    private NoDataView2 noDataView;
    private LoadingDialogView loadingView;
    /**
     * Read from the "extra_mic_control" argument (default 0) and passed to the adapter as its role
     * type.
     */
    private int micControlMode;
    /**
     * From "extra_live_type": 1 shows the live row when roomAnchor is 1, 2 shows it when the
     * current user is an anchor, and any other value hides it.
     */
    private int liveType;
    /**
     * The room_anchor property of the local user's room info, fetched once in onActivityCreated.
     */
    private int roomAnchor;
    /**
     * Created in initViews, so it is still null while events arrive between listener registration
     * and initViews, and again after onDestroy; every callback checks it and drops the event in
     * those windows.
     */
    private Handler handler;
    /**
     * Blocks repeated live-row clicks; set on click and cleared by message 100 one second later.
     */
    private boolean liveClickPending;
    /**
     * From "EXTRA_PK_MODE"; 1 turns on PK handling in the adapter and makes startup read the PK
     * status instead of syncing.
     */
    private int pkMode;
    /**
     * One reused Runnable, created lazily; each postAdapterNotice call overwrites its text, so a
     * post still queued runs with the newest text.
     */
    private AdapterNoticeTask noticeTask;

    /**
     * Cleared in onDetach; the sing row calls it without a null check, so setListener must be
     * called before the user can click.
     */
    private OrderSongListener listener;

    /**
     * Shows the time left until the next round (SongListFragment.showCountdown).
     */
    public void setCountdownText(String text) {
        // Called from outside the fragment, possibly before the view exists or after it is gone;
        // the text is then silently dropped.
        if (getView() == null) {
            return;
        }
        TextView countdownText = (TextView) getView().findViewById(R.id.ordered_countdown_tv);
        countdownText.setVisibility(View.VISIBLE);
        countdownText.setText(text);
    }

    /**
     * Needs getView() to be non-null, so it can only run after onCreateView; it also creates the
     * handler and the list that refreshMicList fills.
     */
    private void initViews() {
        TextView singTV = getView().findViewById(R.id.tv_order_song_sing);
        singTV.setText(ResourceManager.getInstance().getString(R.string.order_song_sing));
        TextView liveTV = getView().findViewById(R.id.tv_order_song_live);
        liveTV.setText(ResourceManager.getInstance().getString(R.string.order_song_live));
        handler = new Handler(this);
        micList = new ArrayList<>();
        recyclerView = (RecyclerView) getView().findViewById(R.id.ordered_recycler_view);
        adapter = new OrderSongAdapter2(micList);
        adapter.setRoleType(micControlMode);
        adapter.setSelfInfo(KRoomJNI.fetchKRoomUserInfo(HSingApplication.getInstance().getUid()));
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setItemAnimator(null);
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);

        noDataView = getView().findViewById(R.id.noDataView);
        loadingView = getView().findViewById(R.id.loading_view);
        singLayout = (RelativeLayout) getView().findViewById(R.id.order_sing_layout);
        liveLayout = (RelativeLayout) getView().findViewById(R.id.order_live_layout);
        singLayout.setOnClickListener(this);
        liveLayout.setOnClickListener(this);
        // Example: liveType 1 with roomAnchor 0 hides both the live row and its divider line; the
        // divider always follows the row's visibility.
        switch (liveType) {
            case 1:
                if (roomAnchor == 1) {
                    liveLayout.setVisibility(View.VISIBLE);
                    getView().findViewById(R.id.order_live_line).setVisibility(View.VISIBLE);
                } else {
                    liveLayout.setVisibility(View.GONE);
                    getView().findViewById(R.id.order_live_line).setVisibility(View.GONE);
                }
                break;
            case 2:
                if (UserInfoManager.getInstance().getCurrentUser().mAnchor == UserInfo.USER_ANCHOR) {
                    liveLayout.setVisibility(View.VISIBLE);
                    getView().findViewById(R.id.order_live_line).setVisibility(View.VISIBLE);
                } else {
                    liveLayout.setVisibility(View.GONE);
                    getView().findViewById(R.id.order_live_line).setVisibility(View.GONE);
                }
                break;
            default:
                liveLayout.setVisibility(View.GONE);
                getView().findViewById(R.id.order_live_line).setVisibility(View.GONE);
        }
    }

    /**
     * Only reports a failed request; the resulting list is read later in refreshMicList when mic
     * events come back through the handler.
     */
    private void syncMicList() {
        if (!KMicJNI.syncList()) {
            Toast.makeText(getActivity(), ResourceManager.getInstance().getString(R.string.hsing_net_fail), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Rebuilds micList in place rather than reassigning it, and always hides the loading view
     * first, even when the native list is null.
     */
    private void refreshMicList() {
        loadingView.hide();
        micList.clear();
        List<KMicItem> tmpList = KMicJNI.fetchMicItemList();
        if (tmpList != null) {
            for (KMicItem item : tmpList) {
                KRoomUserInfo userInfo = KRoomJNI.fetchKRoomUserInfo(item.getUid());
                // Normal entries whose user info cannot be fetched are left out of the list
                // entirely.
                if (userInfo != null) {
                    item.userInfo = userInfo;
                    micList.add(item);
                }
            }
        }
        // PK entries are placed at the front; unlike normal entries they are kept even when no
        // user info is found, in which case their userInfo field is left unchanged.
        if (adapter.isPkMode()) {
            List<KMicItem> pkList = KMicJNI.fetchPkMicItems();
            if (pkList != null) {
                for (KMicItem item : pkList) {
                    KRoomUserInfo userInfo = KRoomJNI.fetchKRoomUserInfo(item.getUid());
                    if (userInfo != null) {
                        item.userInfo = userInfo;
                    }
                }
                // drop normal entries that also appear in the PK list
                for (int i = 0; i < pkList.size(); i++) {
                    for (int j = 0; j < micList.size(); j++) {
                        if (pkList.get(i).getId() == micList.get(j).getId()) {
                            micList.remove(j);
                        }
                    }
                }
                // Example: normal ids [4, 7] and PK ids [7, 9] give [7, 9, 4], with the PK copy of
                // 7 kept.
                micList.addAll(0, pkList);
            }
        }
        adapter.notifyDataSetChanged();
        // An empty result, including the case of no native list at all, shows the no-data view
        // with the "no one on the mic" text.
        if (micList.size() == 0) {
            noDataView.setNoDataText(R.string.no_one_with_microphone);
            noDataView.showNoData();
        } else {
            noDataView.setVisibility(View.GONE);
        }
    }

    /**
     * The list is refreshed before the mode switch, so the PK merge inside refreshMicList uses the
     * adapter's mode from before this status; status 1 then enables PK mode, 0 and 2 disable it,
     * and any other value leaves it as is.
     */
    private void onMicStatusChanged(int status) {
        refreshMicList();
        switch (status) {
            case 0:
                stopMicAnimation();
                break;
            case 1:
                startMicAnimation();
                break;
            case 2:
                stopMicAnimation();
                break;
        }
    }

    /**
     * Despite the name, both of these only toggle the adapter's PK mode, and do nothing before
     * initViews has created the adapter.
     */
    public void stopMicAnimation() {
        if (adapter != null) {
            adapter.disablePkMode();
        }
    }

    public void startMicAnimation() {
        if (adapter != null) {
            adapter.enablePkMode();
        }
    }

    /**
     * The adapter may only be touched on the main thread, so calls from other threads are posted
     * to the view and are lost when there is no view; main-thread calls run at once.
     */
    public void postAdapterNotice(String noticeText) {
        if (noticeTask == null) {
            noticeTask = new AdapterNoticeTask();
        }
        noticeTask.setNoticeText(noticeText);
        if (Looper.myLooper() != Looper.getMainLooper()) {
            if (getView() != null) {
                getView().post(noticeTask);
            }
            return;
        }
        noticeTask.run();
    }

    private class AdapterNoticeTask implements Runnable {

        private String noticeText;

        public void setNoticeText(String noticeText) {
            this.noticeText = noticeText;
        }

        @Override
        public void run() {
            adapter.setRemainTimeText(noticeText);
            // Only adapter row 1 is redrawn, so the remaining-time text must be shown in that row.
            adapter.notifyItemChanged(1);
        }
    }

    /**
     * The dialog is built fresh each time and its single button just cancels it.
     */
    public void showMessageDialog(String text) {
        ConfirmDialog messageDialog = new ConfirmDialog(getContext());
        messageDialog.setGravity(Gravity.CENTER);
        messageDialog.setTitle(ResourceManager.getInstance().getString(R.string.tip));
        messageDialog.setupLayout();
        messageDialog.setPositiveButton(ResourceManager.getInstance().getString(R.string.i_know), new ItemSelectListener() {
            @Override
            public void onItemSelected(DialogHandle handle, int which) {
                handle.cancel();
            }
        });
        messageDialog.setMessage(text);
        messageDialog.show();
    }

    public void setAdapterFlag(boolean isPk) {
        if (adapter != null) {
            adapter.setPkMode(isPk);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Messages that reach the handler while the activity is finishing or the fragment is
        // detached are ignored and reported as unhandled.
        if (getActivity() == null || getActivity().isFinishing() || isDetached()) {
            return false;
        }

        switch (msg.what) {
            case 1:
            case 2:
            case 4:
                refreshMicList();
                break;
            case 3:
                refreshMicList();
                // Message 3 carries the reported mic index in arg1; the loading dialog and the
                // "deleted" toast apply only when that index is the adapter's selected position.
                if (adapter.getSelectedPosition() == msg.arg1) {
                    LoadingDialog2.dismiss();
                    ToastUtils.showText(getActivity(), ResourceManager.getInstance().getString(R.string.has_delete));
                }
                break;
            case 5:
                // Message 5 replaces the adapter's copy of the local user's info, sent by
                // onUserPair.
                adapter.setSelfInfo((KRoomUserInfo) msg.obj);
                break;
            case 6:
                showMessageDialog((String) msg.obj);
                break;
            case 7:
                // Message 7 reapplies the pkMode read at startup; the value placed in msg.obj by
                // onRoomStatus is not read here.
                setAdapterFlag(pkMode == 1);
                break;
            case 8:
                // Message 8 carries a mic status in arg1; see onMicStatusChanged for how each
                // value sets PK mode.
                onMicStatusChanged(msg.arg1);
                break;
            // Sent one second after a live-row click to re-enable the row.
            case 100:
                liveClickPending = false;
                break;
        }

        return true;
    }

    @Override
    public void onRoomStatus(int offset) {
        if (handler != null) {
            Message msg = Message.obtain(handler, 7);
            msg.obj = offset;
            handler.sendMessage(msg);
        }
    }

    @Override
    public void onMicLocked(int type) {
        if (handler != null) {
            Message msg = Message.obtain(handler, 8);
            // A lock event always counts as status 1, which turns PK mode on after the refresh.
            msg.arg1 = 1;
            handler.sendMessage(msg);
        }
    }

    /**
     * The mic end, quit, opened and notice callbacks do nothing here; the list is refreshed only
     * through the update callbacks.
     */
    @Override
    public void onMicEnd(int msDuration) {
    }

    @Override
    public void onMicQuit(int msDuration) {
    }

    @Override
    public void onMicOpened(int msDuration) {
    }

    @Override
    public void onMicListUpdate(int status, List<KMicItem> list) {
        if (handler != null) {
            Message msg = Message.obtain(handler, 8);
            msg.arg1 = status;
            handler.sendMessage(msg);
        }
    }

    @Override
    public void onUserPair(KRoomUserInfo user,KRoomUserInfo otherUser) {
        // Only pairings involving the local user as the first user update the adapter's self info.
        if (user.getUid() == HSingApplication.getInstance().getUid()) {
            if (handler != null) {
                Message msg = Message.obtain(handler, 5);
                msg.obj = user;
                handler.sendMessage(msg);
            }
        }
    }

    @Override
    public void onMicNotice(int type, String text) {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        KMicEventDispatcher.getInstance().addListener(this);
        RoomEventDispatcher2.getInstance().addListener(this);
        // getArguments() must not be null, and the local user's room info must already be
        // available from KRoomJNI, or these lines throw.
        micControlMode = getArguments().getInt("extra_mic_control", 0);
        liveType = getArguments().getInt("extra_live_type", 0);
        roomAnchor = KRoomJNI.fetchKRoomUserInfo(HSingApplication.getInstance().getUid()).getPropers().getRoom_anchor();
        // The result of this read is discarded.
        getArguments().getInt("extra_my_role", 10);
        pkMode = getArguments().getInt("EXTRA_PK_MODE", 0);
        initViews();
        // Shown until the next refreshMicList call hides it, or until onDestroyView.
        loadingView.show();


        setAdapterFlag(pkMode == 1);
        // In PK mode the current PK status is applied directly, which also refreshes the list;
        // otherwise the list is filled once the requested sync produces events.
        if (pkMode == 1) {
            onMicStatusChanged(KMicJNI.getPKStatus());
        } else {
            syncMicList();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.order_sing_layout:
                listener.onOrderSingClicked();
                break;
            case R.id.order_live_layout:
                if (!liveClickPending) {
                    liveClickPending = true;
                    // Arms the one-second debounce before posting, so a second tap in that window
                    // does nothing.
                    handler.sendEmptyMessageDelayed(100, 1000);
                    EventBus.EventMessage message = new EventBus.EventMessage(6110);
                    message.success = true;
                    message.payloadH = 2;
                    EventBus.getInstance().post(message);
                    LiveRouteFetcher.fetchLiveRoute(LiveRouteFetcher.liveType);
                }
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_ordered_song, container, false);
    }

    /**
     * Unregistering first and then clearing the handler drops both pending messages and any later
     * callbacks, because each callback checks that the handler is non-null.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        KMicEventDispatcher.getInstance().removeListener(this);
        RoomEventDispatcher2.getInstance().removeListener(this);
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The loading view is hidden here because it belongs to the view hierarchy being torn
        // down.
        loadingView.hide();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onMicItemUpdate(KMicItem micItem, int type) {
        if (handler != null) {
            handler.sendEmptyMessage(1);
        }
    }

    @Override
    public void onCharmUpdate(long charmValue, long diffValue, int pairRank) {
        if (handler != null) {
            handler.sendEmptyMessage(2);
        }
    }

    /**
     * micIndex travels in arg1 but message 4 only triggers a refresh and does not read it.
     */
    @Override
    public void onMicUserUpdate(int micIndex, int msDuration, int flags, KRoomUserInfo userInfo) {
        if (handler != null) {
            Message.obtain(handler, 4, micIndex, 0).sendToTarget();
        }
    }

    @Override
    public void onMicReport(int micIndex, String reportId, KRoomUserInfo reporter, int type, int status, KRoomUserInfo reportedUser, String reportReason, long costCoin, int canceled, int duration) {
        if (handler != null) {
            Message.obtain(handler, 3, micIndex, 0).sendToTarget();
        }
    }

    @Override
    public void onPkListUpdate(int type, List<KMicItem> list, List<KMicItem> pkList) {
        if (handler != null) {
            Message msg = Message.obtain(handler, 8);
            msg.arg1 = 0;
            handler.sendMessage(msg);
        }
    }

    /**
     * The room listener callbacks from here on are all empty; of that interface only onRoomStatus
     * and onUserPair affect this fragment.
     */
    @Override
    public void onRoomUserPair(int msDuration, KRoomUserInfo user1, KRoomUserInfo user2) {
    }

    @Override
    public void onMicsCleared() {
    }

    @Override
    public void onRoomClosed() {
    }

    @Override
    public void onRoomCounts(int state, int micIndex, int flags) {
    }

    @Override
    public void onRoomEventFive(int type, int status, int round, int score, int extra, JSONObject data) {
    }

    @Override
    public void onMicScoreUpdate(int type, int rank, int oldRank, int count, long value, int flags) {
    }

    @Override
    public void onRoomTextEvent(int type, int status, String text) {
    }

    @Override
    public void onRoomFullEvent(int roomId, int type, String name, int status, String cover, int level, int mode,
            int limit, int count, int flags, String notice, String topic, String password, String extra,
            JSONObject data) {
    }

    @Override
    public void onRoomUserList(int type, int count, List<KRoomUserInfo> users) {
    }

    @Override
    public void onUserPairWithData(int type, KRoomUserInfo user, KRoomUserInfo target, JSONObject data) {
    }

    @Override
    public void onRoomTextData(int type, String text, JSONObject data) {
    }

    @Override
    public void onRoomCodeData(int type, JSONObject data) {
    }

    @Override
    public void onGiftSent(GiftBean gift, KRoomUserInfo sender, KRoomUserInfo receiver, int count, long value) {
    }

    @Override
    public void onUserEnter(KRoomUserInfo user) {
    }

    @Override
    public void onUserEventFive(KRoomUserInfo user, int type, int status, int level, int flags, JSONObject data) {
    }

    @Override
    public void onUserEventData(KRoomUserInfo user, int role, JSONObject data) {
    }

    @Override
    public void onUserPairText(KRoomUserInfo user, KRoomUserInfo target, int type, String text) {
    }

    @Override
    public void onUserPairEvent(KRoomUserInfo user, KRoomUserInfo target, int type, JSONObject data) {
    }

    @Override
    public void onUserStrings(KRoomUserInfo user, String text, String extra1, String extra2, String extra3, JSONObject data) {
    }

    @Override
    public void onUserChanged(KRoomUserInfo user, JSONObject data) {
    }

    @Override
    public void onObjectData(Object payload, JSONObject data) {
    }

    @Override
    public void onNamedPairData(String text, KRoomUserInfo user, KRoomUserInfo target, int type, JSONObject data) {
    }

    @Override
    public void onNamedListEvent(String title, String text, String extra1, String extra2, KRoomUserInfo user,
            List<KRoomUserInfo> users, JSONObject data) {
    }

    @Override
    public void onStringsData(String title, String text, JSONObject data) {
    }

    @Override
    public void onUserListChanged(List<KRoomUserInfo> users, JSONObject data) {
    }

    @Override
    public void onRawData(JSONObject data) {
    }

    @Override
    public void onRoomTip(int type, String text) {
    }

    @Override
    public void onRoomData(int type, JSONObject data) {
    }

    @Override
    public void onUserLeave(KRoomUserInfo user) {
    }

    @Override
    public void onUserPairData(KRoomUserInfo user, KRoomUserInfo target, int type, JSONObject data) {
    }

    @Override
    public void onUserInfo(KRoomUserInfo user, JSONObject data) {
    }

    @Override
    public void onUserList(List<KRoomUserInfo> users) {
    }

    @Override
    public void onUserListUpdated(List<KRoomUserInfo> users, JSONObject data) {
    }

    @Override
    public void onRoomFlags(boolean enabled, boolean byAdmin) {
    }

    @Override
    public void onRoomPair(int micIndex, int position) {
    }

    @Override
    public void onRoomStringData(int type, String text, JSONObject data) {
    }

    @Override
    public void onUserUpdate(KRoomUserInfo user) {
    }

    @Override
    public void onUserData(KRoomUserInfo user, JSONObject data) {
    }

    @Override
    public void onUserListData(List<KRoomUserInfo> users, JSONObject data) {
    }

    @Override
    public void onRoomName(String topic) {
    }

    @Override
    public void onRoomReset() {
    }

    @Override
    public void onRoomLevel(int seconds) {
    }

    @Override
    public void onRoomCodeText(int code, String text) {
    }

    @Override
    public void onRoomStringEvent(int code, String text) {
    }

    @Override
    public void onRoomMessage(int type, String text) {
    }

    @Override
    public void onRoomState(int mode) {
    }

    @Override
    public void onRoomNotice(int mode) {
    }

    @Override
    public void onRoomCode(int count) {
    }

    @Override
    public void onRoomMode(int status) {
    }

    /**
     * Must be called before the sing row can be clicked, and again after any re-attach, since
     * onDetach clears it.
     */
    public void setListener(OrderSongListener listener) {
        this.listener = listener;
    }

    /**
     * Implemented by the host to react when the sing row is tapped; the fragment passes no data
     * with the call.
     */
    public interface OrderSongListener {
        public void onOrderSingClicked();
    }
}
