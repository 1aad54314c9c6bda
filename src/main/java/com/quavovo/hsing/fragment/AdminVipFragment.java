/*
 * Shows one of a room's member lists (admins, VIPs, muted or blocked users, picked by listType)
 * and lets the viewer act on a member through a card dialog. The list arrives in the fragment
 * arguments and is copied into adminList, which the adapter shares, so removing an entry and
 * calling refreshEmptyView updates the screen. Tapping a row opens the card dialog; its buttons
 * come back through onAction, and the mute button can change a member's role through KRoomJNI.
 * Room events arrive through RoomEventDispatcher2, which this fragment joins in onCreate and
 * leaves in onDestroy. onUserPair reacts by dropping the member from the list, showing a toast
 * chosen by currentRole, and posting event 6106.
 */
package com.quavovo.hsing.fragment;

import JNI.pack.KRoomJNI;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.adapter.KRoomUserAdapter;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.event.RoomEventDispatcher2;
import com.quavovo.hsing.event.RoomEventListener2;
import com.quavovo.hsing.listener.CardMuteListener;
import com.quavovo.hsing.listener.ItemClickListener;
import com.quavovo.hsing.model.GiftBean;
import com.quavovo.hsing.model.KRoomUserInfo;
import com.quavovo.hsing.room.KRoomDialogManager;
import com.quavovo.hsing.utils.http.NetworkMonitor;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.views.NoDataView4;
import com.quavovo.hsing.views.ToastUtils;
import com.quavovo.hsing.views.card.KRoomCardDialog;
import com.quavovo.hsing.views.card.KRoomUserCardDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 房间管理
 */
public class AdminVipFragment extends Fragment implements RoomEventListener2, CardMuteListener,
        ItemClickListener, KRoomUserCardDialog.Callback {
    private RecyclerView recyclerView;
    private KRoomUserAdapter adapter;
    private NoDataView4 noDataView;

    private boolean isRoomOwner;  //是否是房主
    /**
     * Set only in setArguments and then shared by reference with the adapter, so adds and removes
     * here are what the RecyclerView shows.
     */
    private ArrayList<KRoomUserInfo> adminList;
    private KRoomCardDialog menuDialog;
    private KRoomUserInfo selfUserInfo;
    private KRoomDialogManager presenter;

    /**
     * Role of the member last acted on through onAction; 0 means nothing has been recorded yet,
     * and onUserPair then asks the adapter for a role instead.
     */
    private int currentRole = 0;
    private int listType; //0:管理员， 1：VIP 2：禁言 3.封锁

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        // initViews and refreshEmptyView read adminList, so arguments with this bundle must be set
        // before onActivityCreated; with a null bundle the list is never created.
        if (args != null) {
            isRoomOwner = args.getBoolean("extra_is_room_owner");
            // A fresh list is built so the fragment owns its entries; an absent or empty
            // serialized list leaves it empty, and the empty view is shown.
            adminList = new ArrayList<>();
            ArrayList<KRoomUserInfo> tmp = (ArrayList<KRoomUserInfo>) args.getSerializable("extra_admin_vip_lock_list");
            if (tmp != null && tmp.size() > 0) {
                adminList.addAll(tmp);
            }
            listType = args.getInt("extra_type");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_admin_vip, container, false);
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The viewer's own info is fetched by the app uid; its role is later passed to
        // showUserMenu from the manager button.
        selfUserInfo = KRoomJNI.fetchKRoomUserInfo(HSingApplication.getInstance().getUid());
        // The card dialog reports back to this fragment. Button taps go to onAction, and
        // the Callback goes to onBeforeLoad.
        menuDialog = new KRoomCardDialog(getActivity(), 2);
        menuDialog.setClickListener(this);
        menuDialog.setCallback(AdminVipFragment.this);
        // initViews must run first because refreshEmptyView uses both noDataView and adapter,
        // which it creates.
        initViews();
        refreshEmptyView();
    }

   @Override
   public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and removed in onDestroy, so room events reach this fragment for its
        // whole lifetime, including before the views exist.
        RoomEventDispatcher2.getInstance().addListener(this);
   }

    private void initViews() {
        recyclerView = getView().findViewById(R.id.admin_recycler_view);
        // The adapter gets the same adminList instance and the viewer's owner flag and list type,
        // which it uses to draw rows.
        adapter = new KRoomUserAdapter(adminList, isRoomOwner, listType, this, getActivity());
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setHasFixedSize(true);
        // With no item animator, the full notifyDataSetChanged calls in refreshEmptyView redraw
        // the list without animations.
        recyclerView.setItemAnimator(null);
        recyclerView.setAdapter(adapter);
        noDataView = getView().findViewById(R.id.admin_no_data_view);
        presenter = KRoomDialogManager.getInstance();
    }


    /**
     * Both branches notify the adapter, so this is the single refresh point after adminList
     * changes.
     */
    private void refreshEmptyView() {
        if (adminList.size() > 0) {
            noDataView.setVisibility(View.GONE);
            adapter.notifyDataSetChanged();
        } else {
            noDataView.setVisibility(View.VISIBLE);
            adapter.notifyDataSetChanged();
            // Empty-state text depends on listType; owners of the admin list get a title and a
            // body, while other viewers get only a title and adjustLayout is called instead of
            // setting body text.
            if (listType == 0) {
                if (isRoomOwner) {
                    noDataView.setTitleText(ResourceManager.getInstance().getString(R.string.no_admin_tip1_for_owner));
                    noDataView.setContentText(ResourceManager.getInstance().getString(R.string.no_admin_tip2_for_owner));
                } else {
                    noDataView.setTitleText(ResourceManager.getInstance().getString(R.string.no_admin_tip));
                    noDataView.adjustLayout();
                }
            } else if (listType == 1) {
                noDataView.setTitleText(ResourceManager.getInstance().getString(R.string.no_vip_tip1));
                noDataView.setContentText(ResourceManager.getInstance().getString(R.string.no_vip_tip2));
            } else if (listType == 2) {
                noDataView.setTitleText(ResourceManager.getInstance().getString(R.string.no_black_tip1));
                noDataView.setContentText(ResourceManager.getInstance().getString(R.string.no_black_tip2));
            } else if (listType == 3) {
                noDataView.setTitleText(ResourceManager.getInstance().getString(R.string.no_lock_tip1));
                noDataView.setContentText(ResourceManager.getInstance().getString(R.string.no_lock_tip2));
            }
        }
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }


    @Override
    public void onDestroy() {
        // adapter and menuDialog are created in onActivityCreated; the dialog is unregistered and
        // dismissed before being dropped so it stops calling back into this fragment.
        adapter.release();
        RoomEventDispatcher2.getInstance().removeListener(this);
        if(menuDialog != null) {
            menuDialog.unregister();
            menuDialog.dismiss();
            menuDialog = null;
        }
        super.onDestroy();
    }


    @Override
    public void onItemClick(int viewId, int position) {
        switch (viewId) {
            case R.id.user_layout:
                // position indexes adminList directly, which is valid because the adapter draws
                // that same list.
                menuDialog.showUserInfo(adminList.get(position));
                break;
            default:
                break;
        }
    }

    /**
     * RoomEventListener2 requires every callback; of these, only onUserPair has a body, and the
     * others are left empty.
     */
    @Override
    public void onRoomReset() {

    }

    @Override
    public void onRoomCounts(int rid, int audienceCount, int guestCount) {

    }

    @Override
    public void onUserStrings(KRoomUserInfo info, String s, String s1, String s2, String s3, JSONObject jSonObject) {

    }

    @Override
    public void onObjectData(Object object, JSONObject jSonObject) {

    }

    @Override
    public void onNamedPairData(String s, KRoomUserInfo info, KRoomUserInfo info1, int i, JSONObject jSonObject) {

    }

    @Override
    public void onStringsData(String s, String s1, JSONObject jSonObject) {

    }

    @Override
    public void onNamedListEvent(String s, String s1, String s2, String s3, KRoomUserInfo info, List<KRoomUserInfo> list, JSONObject jSonObject) {

    }

    @Override
    public void onUserListData(List<KRoomUserInfo> list, JSONObject jSonObject) {

    }

    @Override
    public void onRawData(JSONObject jSonObject) {

    }

    @Override
    public void onRoomCode(int i) {

    }

    @Override
    public void onRoomCodeText(int i, String s) {

    }

    @Override
    public void onRoomCodeData(int i, JSONObject jSonObject) {

    }

    @Override
    public void onUserLeave(KRoomUserInfo userInfo) {

    }

    /**
     * Room callbacks may come from a non-UI thread, so the work is posted to the UI thread after
     * checking that the activity is still usable.
     */
    @Override
    public void onUserPair(KRoomUserInfo info, final KRoomUserInfo operator) {
        if (getActivity() == null || getActivity().isFinishing() || isDetached()) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The state is checked again because the fragment can detach between posting and
                // running.
                if (getActivity() == null || getActivity().isFinishing() || isDetached()) {
                    return;
                }
                 // The toast is shown only when the member's new role is 10, the value the mute
                 // button sets, and the current user is the one who made the change.
                 if(info.getRole() == 10 && operator.getUid() == HSingApplication.getInstance().getUid()) {
                     if(currentRole == 0) {
                         // Falls back to the adapter's role only when onAction has not recorded
                         // one; for example, after the mute button on a role-2000 member,
                         // currentRole is 2000, and the has_cancel_mute toast is shown.
                         currentRole = adapter.getUserRole();
                     }
                     if(currentRole == 400) {
                         ToastUtils.showTextRes(getActivity(), R.string.has_cancel_manager);
                     } else if(currentRole == 300)  {
                         ToastUtils.showTextRes(getActivity(), R.string.has_cancel_vip);
                     } else if(currentRole == 2000) {
                         ToastUtils.showTextRes(getActivity(), R.string.has_cancel_mute);
                     }
                 }
                 // remove uses the member object's equals method; if the member is not in the
                 // list, nothing is removed, but the view is still refreshed and event 6106 is
                 // still posted.
                 adminList.remove(info);
                 refreshEmptyView();
                 EventBus.EventMessage msgEvent  = new EventBus.EventMessage(6106);
                 msgEvent.success = true;
                 EventBus.getInstance().post(msgEvent);
            }
        });
    }

    @Override
    public void onUserData(KRoomUserInfo userInfo, JSONObject jSonObject) {

    }

    @Override
    public void onUserEnter(KRoomUserInfo userInfo) {

    }

    @Override
    public void onGiftSent(GiftBean gift, KRoomUserInfo sender, KRoomUserInfo receiver, int batchCount, long playRouletteOrRepeatedGiftId) {

    }

    @Override
    public void onRoomStringData(int i, String s, JSONObject jSonObject) {

    }

    @Override
    public void onRoomData(int i, JSONObject jSonObject) {

    }

    @Override
    public void onUserEventFive(KRoomUserInfo userInfo, int i, int i1, int i2, int i3, JSONObject jSonObject) {

    }

    @Override
    public void onUserEventData(KRoomUserInfo userInfo, int i, JSONObject jSonObject) {

    }

    @Override
    public void onUserPairText(KRoomUserInfo userInfo, KRoomUserInfo userInfo1, int i, String s) {

    }

    @Override
    public void onRoomStringEvent(int i, String s) {

    }

    @Override
    public void onRoomEventFive(int i, int i1, int i2, int i3, int i4, JSONObject jSonObject) {

    }

    @Override
    public void onRoomTextEvent(int i, int i1, String s) {

    }

    @Override
    public void onRoomFullEvent(int i, int i1, String s, int i2, String s1, int i3, int i4, int i5, int i6, int i7, String s2, String s3, String s4, String s5, JSONObject jSonObject) {

    }

    @Override
    public void onRoomUserList(int code, int total, List<KRoomUserInfo> list) {

    }

    @Override
    public void onUserPairData(KRoomUserInfo userInfo, KRoomUserInfo userInfo1, int i, JSONObject jSonObject) {

    }

    @Override
    public void onRoomUserPair(int code, KRoomUserInfo actor, KRoomUserInfo target) {

    }

    @Override
    public void onUserPairWithData(int code, KRoomUserInfo actor, KRoomUserInfo target, JSONObject jSonObject) {

    }

    @Override
    public void onUserPairEvent(KRoomUserInfo info, KRoomUserInfo info1, int i, JSONObject jSonObject) {

    }

    @Override
    public void onUserInfo(KRoomUserInfo userInfo, JSONObject jSonObject) {

    }

    @Override
    public void onUserList(List<KRoomUserInfo> list) {

    }

    @Override
    public void onUserListUpdated(List<KRoomUserInfo> list, JSONObject jSonObject) {

    }

    @Override
    public void onRoomFlags(boolean b, boolean b1) {

    }

    @Override
    public void onRoomStatus(int code) {

    }

    @Override
    public void onRoomMessage(int code, String s1) {

    }

    @Override
    public void onRoomState(int code) {

    }

    @Override
    public void onRoomTip(int code, String s1) {

    }

    @Override
    public void onRoomMode(int code) {

    }

    @Override
    public void onRoomNotice(int code) {

    }

    @Override
    public void onRoomTextData(int code, String s, JSONObject jSonObject) {

    }

    @Override
    public void onRoomPair(int code, int type) {

    }

    @Override
    public void onRoomLevel(int i) {

    }

    @Override
    public void onUserChanged(KRoomUserInfo userInfo, JSONObject jSonObject) {

    }

    @Override
    public void onUserListChanged(List<KRoomUserInfo> list, JSONObject jSonObject) {

    }

    @Override
    public void onRoomName(String s) {

    }

    @Override
    public void onRoomClosed() {

    }

    /**
     * Called by the card dialog through KRoomUserCardDialog.Callback; the dialog is shown only if
     * the activity is still alive and onDestroy has not cleared it.
     */
    @Override
    public void onBeforeLoad() {
        if (getActivity() == null || getActivity().isFinishing() || isDetached()) {
            return;
        }
        if(menuDialog != null) {
            menuDialog.show();
        }
    }

    @Override
    public void onAction(int btnId, KRoomUserInfo userInfo) {
        switch (btnId) {
            case R.id.kroom_card_comment_tv:
                // The host activity is closed first, then event 6107 is posted, and then event
                // 6109 is posted carrying the chosen member for other listeners.
                getActivity().finish();
                EventBus.getInstance().post(new EventBus.EventMessage(6107));
                EventBus.EventMessage msgEvent = new EventBus.EventMessage(6109);
                msgEvent.data = userInfo;
                EventBus.getInstance().post(msgEvent);
                break;
            case R.id.kroom_card_mute_tv:
                // The role is recorded before any check so that a later onUserPair can pick the
                // matching toast.
                currentRole = userInfo.getRole();
                // Roles 400, 500 and 300 are refused, each with its own toast, and the network is
                // checked after these; only role 2000 is then changed to role 10, and any other
                // role does nothing.
                if(userInfo.getRole() == 400) {
                    ToastUtils.showTextRes(HSingApplication.getInstance(),  R.string.cant_mute_manager);
                   return;
                }
                 if(userInfo.getRole() == 500) {
                    ToastUtils.showTextRes(HSingApplication.getInstance(),  R.string.cant_mute_owner);
                    return;
                }
                 if(userInfo.getRole() == 300) {
                    ToastUtils.showTextRes(HSingApplication.getInstance(),  R.string.cant_mute_vip);
                    return;
                }
                if (!NetworkMonitor.isNetworkConnected()) {
                    ToastUtils.showTextRes(HSingApplication.getInstance(),  R.string.net_is_invalid_tip);
                    return;
                }

                if (userInfo.getRole() == 2000) {
                    KRoomJNI.setRole(userInfo.getUid(), 10);
                }
                break;
            case R.id.kroom_card_manager_tv:
                currentRole = userInfo.getRole();
                // The presenter builds the management menu from the target member and the viewer's
                // own role fetched in onActivityCreated.
                presenter.showUserMenu(getActivity(), userInfo,selfUserInfo.getRole());
                break;
            default:
                break;
        }
    }

    @Override
    public void onUserUpdate(KRoomUserInfo info) {

    }
}
