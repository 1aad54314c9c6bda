/*
 * Shows a room's settings page and lets the owner or an admin change it. onCreate copies the
 * admin, VIP, muted and locked member lists and the owner from KRoomJNI and works out isAdmin.
 * initViews then builds each row through setupSettingItem, choosing which rows are visible,
 * clickable or show an arrow from isOwner and isAdmin. Clicks either open KRoomSettingActivity or
 * EditActivity, or call a KRoomJNI switch method while loadingDialog shows. The outcomes come back
 * through onRoomMode, onRoomStatus, onRoomCode and onRoomState, which post to handler so that
 * handleMessage updates the switches on the thread that ran onCreate. EventBus codes 108, 6106 and
 * 6107 deliver a picked cover file, refresh the member rows, or close the screen, and onRoomReset
 * reloads the room info from KRoomJNI.
 */
package com.quavovo.hsing.fragment;

import JNI.pack.KRoomJNI;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cwj.hsing.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.activity.EditActivity;
import com.quavovo.hsing.activity.KRoomSettingActivity;
import com.quavovo.hsing.database.RecentRoomStore;
import com.quavovo.hsing.dialog.ItemSelectListener;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.event.RoomEventDispatcher2;
import com.quavovo.hsing.event.RoomEventListener2;
import com.quavovo.hsing.listener.CardMuteListener;
import com.quavovo.hsing.model.Country;
import com.quavovo.hsing.model.EditParam;
import com.quavovo.hsing.model.GiftBean;
import com.quavovo.hsing.model.KRoom;
import com.quavovo.hsing.model.KRoomInfo;
import com.quavovo.hsing.model.KRoomUserInfo;
import com.quavovo.hsing.model.UserInfo;
import com.quavovo.hsing.room.KRoomDialogManager;
import com.quavovo.hsing.switchbutton.SwitchButton;
import com.quavovo.hsing.utils.ActivityNavigator;
import com.quavovo.hsing.utils.AppFlavor;
import com.quavovo.hsing.utils.BitmapUtils;
import com.quavovo.hsing.utils.CountryManager;
import com.quavovo.hsing.utils.KRoomHandler;
import com.quavovo.hsing.utils.KRoomManager;
import com.quavovo.hsing.utils.PhotoPicker2;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.ScreenUtils;
import com.quavovo.hsing.utils.ApiConfig;
import com.quavovo.hsing.utils.UserInfoManager;
import com.quavovo.hsing.utils.http.NetworkMonitor;
import com.quavovo.hsing.views.ConfirmDialog;
import com.quavovo.hsing.views.DialogHandle;
import com.quavovo.hsing.views.LoadingDialog;
import com.quavovo.hsing.views.LoadingDialog2;
import com.quavovo.hsing.views.RoundImageView;
import com.quavovo.hsing.views.ToastUtils;
import com.quavovo.hsing.views.card.KRoomCardDialog;
import com.quavovo.hsing.views.card.KRoomUserCardDialog;
import com.quavovo.hsing.views.card.MicLimitPopup;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * 房间设置信息界面
 */
public class KRoomInfoFragment extends KRoomCallbackFragment
        implements View.OnClickListener, EventBus.EventSubscriber, CardMuteListener,
        RoomEventListener2, KRoomManager.RoomListener, KRoomUserCardDialog.Callback, Handler.Callback{

    /**
     * 重置房间信息事件
     */
    private static final int EVENT_RESET_INFO = 6105;

    /**
     * Message codes for handler. For the first two, msg.obj carries a tag string ("host", "pk" or
     * "country") that names the switch the result belongs to.
     */
    private static final int MSG_SET_SUCCEED = 1;
    private static final int MSG_SET_FAIL = 2;
    private static final int MSG_NET_TIMEOUT = 3;

    /**
     * These role labels are looked up once, when the class is initialised, so they keep the
     * language that was active at that moment. getMicControlText joins them to describe who may
     * take the mic.
     */
    private final static String ROOM_ROLE_OWNER = ResourceManager.getInstance().getString(R.string.kroom_owner);
    private final static String ROOM_ROLE_ADMIN = ResourceManager.getInstance().getString(R.string.kroom_admin);
    private final static String ROOM_ROLE_VIP = ResourceManager.getInstance().getString(R.string.kroom_vip);
    private final static String ROOM_AUDIENCE = ResourceManager.getInstance().getString(R.string.audience);
    private final static String ROOM_ANYONE = ResourceManager.getInstance().getString(R.string.anyone);

    /**
     * Comes from the "extra_kroom_info" argument, or from saved state under "extra_roominfo", and
     * onRoomReset replaces it. initViews reads getOwner() on it before any null test, so it must
     * be set before onActivityCreated.
     */
    private KRoomInfo roomInfo;
    private ImageView roomBgImage;
    private TextView roomDescText;
    private TextView roomNumberText;
    private TextView modifyCoverText;

    // 照片选择
    private File coverFile;
    // 上麦上限浮层
    private MicLimitPopup micLimitPopup;

    // PK开关确认框
    private ConfirmDialog confirmDialog;
    /**
     * 房主信息
     */
    private RelativeLayout ownerLayout;
    /**
     * 管理员列表
     */
    private RelativeLayout adminLayout;
    /**
     * vip列表
     */
    private RelativeLayout vipLayout;
    /**
     * 禁言列表
     */
    private RelativeLayout silenceLayout;
    /**
     * 准入设置
     */
    private RelativeLayout enterPermissionLayout;

    /**
     * 房间简介
     */
    private RelativeLayout profileLayout;
    /**
     * 房间公告
     */
    private RelativeLayout announcementLayout;
    /**
     * 封锁设置
     */
    private RelativeLayout lockLayout;


    /**
     * 上麦权限
     */
    private RelativeLayout micPermissionLayout;

    /**
     * 上麦限制
     */
    private RelativeLayout micLimitLayout;

    /**
     * Shown to owners and admins only. Its switch reflects the PK flag from the room info and the
     * results that handleMessage receives.
     */
    private RelativeLayout pkLayout;
    private SwitchButton pkSwitch;

    /**
     * 房间主持人
     */
    private RelativeLayout hostLayout;
    /**
     * 主持人开关
     */
    private SwitchButton hostSwitch;

    // 隐藏国家
    private RelativeLayout countryLayout;
    /**
     * Looked up only in the flavor branch of initViews and only for the owner, so it stays null
     * for everyone else. onRoomCode returns early for non-owners, so the "country" branch of
     * handleMessage never reaches this null field.
     */
    private SwitchButton countrySwitch;
    /**
     * 判断是否是房主
     */
    private boolean isOwner;
    /**
     * 判断是否是管理员
     */
    private boolean isAdmin;

    /**
     * Fetched once in onCreate and not refreshed by onRoomReset. Both initViews and onRoomReset
     * read getUid() from it to decide whether to show the room password.
     */
    private KRoomUserInfo ownerInfo;
    /**
     * Each list is created in onCreate, so none is ever null afterwards. Event 6106 refills
     * adminList and vipList. silenceList and lockList are filled only in onCreate, and onClick
     * passes them to KRoomSettingActivity.
     */
    private ArrayList<KRoomUserInfo> adminList;
    private ArrayList<KRoomUserInfo> vipList;
    private ArrayList<KRoomUserInfo> silenceList;
    private ArrayList<KRoomUserInfo> lockList;

    /**
     * Shown while a host, PK or country switch request is pending. handleMessage dismisses it on
     * success, failure or timeout.
     */
    private LoadingDialog loadingDialog;
    /**
     * Built in onCreate with this fragment as its Callback, so every posted message reaches
     * handleMessage on the thread that created it.
     */
    private Handler handler;
    private int myUid;
    /**
     * The user card used for the owner row. Its actions come back through onAction, and
     * onBeforeLoad shows it. onDestroy unregisters it, dismisses it and clears the field.
     */
    private KRoomCardDialog userCardDialog;

    /**
     * Reads only the room info, under "extra_kroom_info". A null bundle leaves roomInfo as it was.
     */
    @Override
    public void setArguments(Bundle bundle) {
        if (bundle != null) {
            this.roomInfo = (KRoomInfo) bundle.getSerializable("extra_kroom_info");
        }
    }

    /**
     * Saves under "extra_roominfo", which is the key onCreate reads back. That key differs from
     * the arguments key used by setArguments.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putSerializable("extra_roominfo", roomInfo);
        super.onSaveInstanceState(outState);
    }

    /**
     * Visibility changes need no action on this screen.
     */
    @Override
    protected void onVisibleChanged(boolean visible) {
    }

    /**
     * Registers with EventBus for codes 108, 6106 and 6107 and with RoomEventDispatcher2.
     * onDestroy removes both registrations.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getInstance().register(this, new int[]{108, 6106, 6107});
        RoomEventDispatcher2.getInstance().addListener(this);
        adminList = new ArrayList<KRoomUserInfo>();
        vipList = new ArrayList<KRoomUserInfo>();
        silenceList = new ArrayList<KRoomUserInfo>();
        lockList = new ArrayList<KRoomUserInfo>();

        // Each KRoomJNI list is fetched twice, once for the null test and once to copy it. A null
        // result leaves the matching list empty.
        if(KRoomJNI.fetchAdminList()!=null){
            adminList.addAll(KRoomJNI.fetchAdminList());
        }
        if(KRoomJNI.fetchVipList()!=null){
            vipList.addAll(KRoomJNI.fetchVipList());
        }
        if(KRoomJNI.fetchBlackList()!=null){
            silenceList.addAll(KRoomJNI.fetchBlackList());
        }
        if(KRoomJNI.fetchLockList()!=null){
            lockList.addAll(KRoomJNI.fetchLockList());
        }
        ownerInfo = KRoomJNI.fetchOwnerInfo();

        // isAdmin becomes true as soon as the current uid appears in the admin list. For example,
        // with admins having uids 7 and 12 and our uid 12, the loop stops at the second entry.
        // isOwner is set later, in initViews.
        for(KRoomUserInfo info : adminList){
            if(info.getUid() == HSingApplication.getInstance().getUid()){
                this.isAdmin = true;
                break;
            }
        }

        // Handler(Callback) binds to the looper of the current thread, which for onCreate is the
        // main thread. Results posted from any thread are therefore handled where views can be
        // touched.
        handler = new Handler(this);

        // Saved state wins over the arguments, so a recreated fragment shows the room info it held
        // before.
        if (savedInstanceState != null) {
            this.roomInfo = (KRoomInfo) savedInstanceState.getSerializable("extra_roominfo");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_kroom_info, container, false);
    }

    /**
     * The KRoomManager listener is added here and removed in onDestroy. initViews runs here
     * because it needs getView() and getActivity() to be set.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        KRoomManager.getInstance().addListener(this);
        initViews();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards results so that PhotoPicker2 can finish the cover pick started in onClick.
        PhotoPicker2.onActivityResult(getActivity(), requestCode, resultCode, data);
    }

    /**
     * Builds every settings row once. Ownership is decided by comparing roomInfo's owner with the
     * app's current uid, while isAdmin was already set in onCreate.
     */
    private void initViews() {
        isOwner = roomInfo.getOwner() == HSingApplication.getInstance().getUid();
        ((TextView) getView().findViewById(R.id.tv_host_mode)).setText(ResourceManager.getInstance().getString(R.string.host_mode));
        ((TextView) getView().findViewById(R.id.tv_pk_mode)).setText(ResourceManager.getInstance().getString(R.string.pk_mode));
        loadingDialog = new LoadingDialog(getActivity());
        myUid = HSingApplication.getInstance().getUid();
        // The card dialog reports clicks to this fragment's onClick and user actions to onAction.
        userCardDialog = new KRoomCardDialog(getActivity(), 2);
        userCardDialog.setClickListener(this);
        userCardDialog.setCallback(this);
        micLimitPopup = new MicLimitPopup(getActivity());

        roomBgImage = (ImageView) getView().findViewById(R.id.room_bg_iv);
        // A non-empty picture URL is loaded asynchronously. Otherwise a sampled copy of the
        // bundled background drawable is decoded and shown.
        if (roomInfo != null && roomInfo.getPic_url() != null && !roomInfo.getPic_url().isEmpty()) {
            ImageLoader.getInstance().displayImage(roomInfo.getPic_url(), roomBgImage,
                    HSingApplication.optionsRoomBg);
        } else {
            Bitmap bmp = BitmapUtils.decodeSampledBitmap(this.getResources(), R.drawable.room_bg, null);
            roomBgImage.setImageBitmap(bmp);
        }

        roomDescText = (TextView) getView().findViewById(R.id.room_desc_tv);
        roomDescText.setText(roomInfo.getName());
        roomNumberText = (TextView) getView().findViewById(R.id.room_number_tv);
        // Formats with Locale.US so the room number uses ASCII digits under every locale.
        roomNumberText.setText(String.format(Locale.US,
                ResourceManager.getInstance().getString(R.string.kroom_number),roomInfo.getRoomId()));
        modifyCoverText = (TextView) getView().findViewById(R.id.room_modify_cover_tv);
        modifyCoverText.setText(ResourceManager.getInstance().getString(R.string.kroom_modify_cover));
        modifyCoverText.setOnClickListener(this);

        // Only the owner sees the change-cover link. INVISIBLE keeps its space in the layout, so
        // the other views do not shift.
        if (isOwner) {
            modifyCoverText.setVisibility(View.VISIBLE);
        } else {
            modifyCoverText.setVisibility(View.INVISIBLE);
        }

        ownerLayout = (RelativeLayout) getView().findViewById(R.id.room_owner_layout);
        ownerLayout.setOnClickListener(this);
        // The owner sees the room name with an arrow, and clicking opens the name editor. Others
        // see the owner's avatar and nickname, and clicking opens the user card.
        if (isOwner) {
            setupSettingItem(ownerLayout, R.string.room_name, null, null, roomInfo.getName(), false, true);
        } else {
            setupSettingItem(ownerLayout, R.string.kroom_owner, ownerInfo, null, "", false, true);
            // getUserInfo may return cached info at once and may also call back later. Each
            // non-null result calls addCountryFlag to place a flag beside the owner's avatar.
            if(AppFlavor.isGosingFlavor()){
                UserInfo userInfo = UserInfoManager.getInstance().getUserInfo(roomInfo.getOwner(), new UserInfoManager.UserInfoCallback() {
                    @Override
                    public void onResult(boolean success, UserInfo userInfo, Object extra) {
                        if (success && userInfo != null) {
                            addCountryFlag(userInfo);
                        }
                    }
                }, null, false, true);
                if (userInfo != null) {
                    addCountryFlag(userInfo);
                }
            }

        }

        adminLayout = (RelativeLayout) getView().findViewById(R.id.room_admin_layout);
        adminLayout.setOnClickListener(this);
        // The list argument makes setupSettingItem draw up to five admin portraits instead of a
        // single avatar.
        setupSettingItem(adminLayout, R.string.kroom_admin, null, adminList, "", false, true);

        vipLayout = (RelativeLayout) getView().findViewById(R.id.room_vip_layout);
        vipLayout.setOnClickListener(this);
        setupSettingItem(vipLayout, R.string.kroom_vip, null, vipList, "", false, true);

        silenceLayout = (RelativeLayout) getView().findViewById(R.id.room_silence_layout);
        // The muted and locked rows exist only for owners and admins. Their detail text is the
        // size of a fresh KRoomJNI list, shown as "0" when the fetch returns null.
        if(isOwner||isAdmin){
            silenceLayout.setOnClickListener(this);
            List<KRoomUserInfo> blacklist =  KRoomJNI.fetchBlackList();
            setupSettingItem(silenceLayout, R.string.kroom_silence, null, null, String.valueOf(blacklist == null ? 0 : blacklist.size()), false, true);
        }else {
            silenceLayout.setVisibility(View.GONE);
        }

        lockLayout = (RelativeLayout) getView().findViewById(R.id.room_lock_layout);
        if(isOwner||isAdmin){
            lockLayout.setOnClickListener(this);
            List<KRoomUserInfo> locklist =  KRoomJNI.fetchLockList();
            setupSettingItem(lockLayout, R.string.kroom_lock, null, null, String.valueOf(locklist == null ? 0 : locklist.size()), false, true);
        }else {
            lockLayout.setVisibility(View.GONE);
        }

        enterPermissionLayout = (RelativeLayout) getView().findViewById(R.id.room_enter_permission_layout);
        enterPermissionLayout.setOnClickListener(this);
        // Type 1 shows "anyone". Type 2 shows the password only to the user whose uid matches
        // ownerInfo, and a plain "by password" text to everyone else. Any other type leaves the
        // text empty.
        String enterMode = "";
        if (roomInfo.getType() == 1) {
            enterMode = ResourceManager.getInstance().getString(R.string.anyone);
        } else if (roomInfo.getType() == 2) {
            if(myUid == ownerInfo.getUid())
                enterMode = String.format(Locale.US, ResourceManager.getInstance().getString(R.string.enter_by_passward_s),roomInfo.getPasswd());
            else{
                enterMode = ResourceManager.getInstance().getString(R.string.enter_by_passward);
            }
        }
        // Every user sees this row, but only the owner gets an arrow. onClick also opens the entry
        // editor only for the owner.
        setupSettingItem(enterPermissionLayout, R.string.kroom_enter_permission, null, null, enterMode, false, isOwner);


        micPermissionLayout = (RelativeLayout) getView().findViewById(R.id.room_who_can_mic_layout);
        // Both branches show the same text. Only owners and admins get a click listener and an
        // arrow.
        if(isOwner||isAdmin){
            micPermissionLayout.setOnClickListener(this);
            setupSettingItem(micPermissionLayout, R.string.kroom_who_can_mic, null, null, getMicControlText(roomInfo.getPropers().getMic_control()), false, true);
        }else {
            micPermissionLayout.setOnClickListener(null);
            setupSettingItem(micPermissionLayout, R.string.kroom_who_can_mic, null, null, getMicControlText(roomInfo.getPropers().getMic_control()), false, false);
        }

        micLimitLayout = (RelativeLayout) getView().findViewById(R.id.room_mic_toplimit_layout);

        // The mic limit is put into the item_d format string, so a limit of 8 appears through that
        // string with 8 substituted.
        String limitVaule = String.format(Locale.US, ResourceManager.getInstance().getString(R.string.item_d),roomInfo.getPropers().getMic_limit());
        if(isOwner||isAdmin){
            micLimitLayout.setOnClickListener(this);
            setupSettingItem(micLimitLayout, R.string.kroom_mic_toplimit, null, null, limitVaule, false, true);
        }else {
            micLimitLayout.setOnClickListener(null);
            setupSettingItem(micLimitLayout, R.string.kroom_mic_toplimit, null, null, limitVaule, false, false);
        }


        profileLayout = (RelativeLayout) getView().findViewById(R.id.room_profile_layout);
        profileLayout.setOnClickListener(this);
        // Passing true for sizeAdjusting gives the free-text intro the wider multi-line layout
        // from setItemText. Only the owner gets an arrow.
        setupSettingItem(profileLayout, R.string.kroom_profile, null, null, roomInfo.getIntro(), true, isOwner);


        announcementLayout = (RelativeLayout) getView().findViewById(R.id.room_announcement_layout);
        announcementLayout.setOnClickListener(this);
        // The notice row shows an arrow to owners and admins, matching who may open its editor in
        // onClick.
        setupSettingItem(announcementLayout, R.string.kroom_notice, null, null, roomInfo.getBulletin(), true, isOwner || isAdmin);


        hostLayout = (RelativeLayout) getView().findViewById(R.id.room_host_layout);
        hostSwitch = (SwitchButton) getView().findViewById(R.id.setting_host_switch);
        hostSwitch.setOnClickListener(this);
        // Turning off self-switching means the checked state is set only here from room info and
        // later by handleMessage. A click therefore issues a request instead of flipping the
        // switch.
        hostSwitch.setCanSwitch(false);
        // Reads allow_host straight from KRoomJNI rather than from roomInfo. A value of 1 means
        // on, and any other value shows off.
        if(KRoomJNI.fetchKRoomInfo().getPropers().getAllow_host() != 1){
            hostSwitch.setChecked(false);
        }else{
            hostSwitch.setChecked(true);
        }



        pkLayout = (RelativeLayout) getView().findViewById(R.id.room_pk_layout);
        pkSwitch = (SwitchButton) getView().findViewById(R.id.setting_pk_switch);
        pkSwitch.setOnClickListener(this);
        pkSwitch.setCanSwitch(false);
        if(KRoomJNI.fetchKRoomInfo().getPropers().getPk() != 1){
            pkSwitch.setChecked(false);
        }else{
            pkSwitch.setChecked(true);
        }
        // 隐藏国家
        if(AppFlavor.isGosingFlavor()) {
            if (isOwner) {
                countryLayout = (RelativeLayout) getView().findViewById(R.id.room_country_layout);
                countrySwitch = (SwitchButton) getView().findViewById(R.id.setting_country_switch);
                countrySwitch.setOnClickListener(this);
                countrySwitch.setCanSwitch(false);
                UserInfo me = UserInfoManager.getInstance().getCurrentUser();
                if (me.countryZoneCode != 0) {
                    Country country = CountryManager.getInstance().getCountry(me.countryZoneCode);
                    ((TextView) countryLayout.findViewById(R.id.hide_country)).setText(HSingApplication.getResString(R.string.hide_country));
                    ((TextView) countryLayout.findViewById(R.id.country_tv)).setText(HSingApplication.getResString(R.string.curr_country));
                    if (country != null) {
                        ImageLoader.getInstance().displayImage(country.url, (ImageView) countryLayout.findViewById(R.id.flag_iv));
                    }
                    if (KRoomJNI.fetchKRoomInfo().getPropers().getHidden_country()) {
                        countrySwitch.setChecked(true);
                    } else {
                        countrySwitch.setChecked(false);
                    }
                    countryLayout.setVisibility(View.VISIBLE);
                } else {
                    countryLayout.setVisibility(View.GONE);
                }
            }
        }

        // Owners see both the host and PK rows, admins see only PK, and everyone else sees
        // neither.
        if(isOwner){
            hostLayout.setVisibility(View.VISIBLE);
            pkLayout.setVisibility(View.VISIBLE);
        }else if(isAdmin){
            hostLayout.setVisibility(View.GONE);
            pkLayout.setVisibility(View.VISIBLE);
        }else{
            hostLayout.setVisibility(View.GONE);
            pkLayout.setVisibility(View.GONE);
        }
    }

    /**
     * First posts EVENT_RESET_INFO with success set to true for any EventBus subscriber. The
     * EditActivity screens started here carry that same code as their mEventId.
     */
    @Override
    public void onRoomReset() {
        final EventBus.EventMessage msg = new EventBus.EventMessage(EVENT_RESET_INFO);
        msg.success=true;
        EventBus.getInstance().post(msg);

        // The UI refresh is skipped once the fragment is detached, removing or without an
        // activity. It then runs on the UI thread, because the reset callback may arrive on
        // another thread.
        if(!isDetached() && getActivity() != null && !isRemoving()){
            getActivity().runOnUiThread(new Runnable(){
                @Override
                public void run(){
                    // Replaces roomInfo with the latest info from KRoomJNI, so later clicks and
                    // editors start from the updated values.
                    roomInfo = KRoomJNI.fetchKRoomInfo();
                    roomDescText.setText(roomInfo.getName());

                    // Rebuilding the owner row goes through setupSettingItem, which on the
                    // non-owner path reuses the avatar view added the first time.
                    if (myUid == ownerInfo.getUid()) {
                        setupSettingItem(ownerLayout, R.string.room_name, null, null, roomInfo.getName(), false, true);
                    } else {
                        setupSettingItem(ownerLayout, R.string.kroom_owner, ownerInfo, null, "", false, true);
                    }
                    // Unlike initViews, every type other than 1 is treated as password entry here.
                    // The password is still shown only to the user matching ownerInfo.
                    String enterMode;
                    if (roomInfo.getType() == 1) {
                        enterMode = ResourceManager.getInstance().getString(R.string.anyone);
                    } else {
                        if(myUid == ownerInfo.getUid())
                            enterMode = String.format(Locale.US, ResourceManager.getInstance().getString(R.string.enter_by_passward_s),roomInfo.getPasswd());
                        else{
                            enterMode = ResourceManager.getInstance().getString(R.string.enter_by_passward);
                        }
                    }

                    // Only the texts are refreshed. sizeAdjusting is false, so the layouts set up
                    // by initViews are kept, and the member rows and switches are left untouched.
                    setItemText(profileLayout, roomInfo.getIntro(), false);
                    setItemText(announcementLayout, roomInfo.getBulletin(), false);
                    setItemText(enterPermissionLayout, enterMode, false);
                    setItemText(micPermissionLayout, getMicControlText(roomInfo.getPropers().getMic_control()), false);
                    setItemText(micLimitLayout, String.format(Locale.US, ResourceManager.getInstance().getString(R.string.item_d),roomInfo.getPropers().getMic_limit()), false);
                }
            });
        }
    }

    /**
     * Outcome of the hide-country request. It is ignored unless this user is the owner, which is
     * also the only case where countrySwitch exists. A flag of 1 means success and anything else
     * means failure.
     */
    @Override
    public void onRoomCode(int flag) {
        if (!isOwner) {
            return;
        }
        if (handler != null) {
            if(flag==1){
                Message.obtain(handler, MSG_SET_SUCCEED, "country").sendToTarget();
            }else{
                Message.obtain(handler, MSG_SET_FAIL, "country").sendToTarget();
            }
        }
    }
    /**
     * Outcome of the host-mode request from KRoomJNI.switchRoomHost. A flag of 1 reports success.
     */
    @Override
    public void onRoomMode(int flag) {
        if (handler != null) {
            if(flag==1){
                Message.obtain(handler, MSG_SET_SUCCEED, "host").sendToTarget();
            }else{
                Message.obtain(handler, MSG_SET_FAIL, "host").sendToTarget();
            }
        }
    }
    /**
     * Outcome of the PK request from KRoomJNI.switchPK. A flag of 1 reports success.
     */
    @Override
    public void onRoomStatus(int flag) {
        if (handler != null) {
            if(flag==1){
                Message.obtain(handler, MSG_SET_SUCCEED,"pk").sendToTarget();
            }else{
                Message.obtain(handler, MSG_SET_FAIL, "pk").sendToTarget();
            }
        }
    }
    /**
     * Any call, whatever its argument, is handled as a timeout: the loading dialog closes and a
     * toast appears.
     */
    @Override
    public void onRoomState(int arg1) {
        if (handler != null) {
            handler.sendEmptyMessage(MSG_NET_TIMEOUT);
        }
    }
    /**
     * The string tags "host", "pk" and "country" must match those sent by onRoomCode, onRoomMode and
     * onRoomStatus. Returning false lets Handler.handleMessage run too, which does nothing for a plain
     * Handler.
     */
    @Override
    public boolean handleMessage(Message msg) {
        // MSG_SET_SUCCEED checks the tagged switch and MSG_SET_FAIL unchecks it. The "country" tag
        // also shows the mic tip popup, with true on success and false on failure. Every case
        // first dismisses loadingDialog if it is showing.
        switch (msg.what) {
            case MSG_SET_SUCCEED:
                String name = (String)msg.obj;
                if(loadingDialog!=null && loadingDialog.isShowing()){
                    loadingDialog.dismiss();
                }
                if (name.equals("host")) {
                    hostSwitch.setChecked(true);
                }else if(name.equals("pk")){
                    pkSwitch.setChecked(true);
                }else if(name.equals("country")){
                    countrySwitch.setChecked(true);
                    KRoomDialogManager.getInstance().showMicTipPopup(getView(), true);
                }
                break;
            case MSG_SET_FAIL:
                String na = (String)msg.obj;
                if(loadingDialog!=null && loadingDialog.isShowing()){
                    loadingDialog.dismiss();
                }
                if (na.equals("host")) {
                    hostSwitch.setChecked(false);
                }else if(na.equals("pk")){
                    pkSwitch.setChecked(false);
                }else if(na.equals("country")) {
                    countrySwitch.setChecked(false);
                    KRoomDialogManager.getInstance().showMicTipPopup(getView(), false);
                }
                break;
            // No switch state changes on timeout, so each switch keeps whatever it showed before
            // the request.
            case MSG_NET_TIMEOUT:
                if(loadingDialog!=null && loadingDialog.isShowing()){
                    loadingDialog.dismiss();
                }
                ToastUtils.showTextRes(HSingApplication.getInstance(), R.string.op_out_time);
                break;
        }
        return false;
    }

    /**
     * Removes this fragment from all three event sources before the superclass teardown, so no
     * callback reaches a destroyed fragment.
     */
    @Override
    public void onDestroy() {
        EventBus.getInstance().unregister(this);
        RoomEventDispatcher2.getInstance().removeListener(this);
        KRoomManager.getInstance().removeListener(this);
        if (userCardDialog != null) {
            userCardDialog.unregister();
            userCardDialog.dismiss();
            userCardDialog = null;
        }

        super.onDestroy();
    }

    /**
     * Maps a mic-control flag to the roles allowed on the mic. For example, flag 3 gives owner and
     * VIP joined with a full-width comma, and flag 0 gives the "anyone" label. Flags 7, and any
     * flag above 7 or below 0, give the owner alone.
     */
    public String getMicControlText(int flag){
        switch(flag){
            case 0:
                return joinNames(ROOM_ANYONE);
            case 1:
                return joinNames(ROOM_ROLE_OWNER,ROOM_ROLE_ADMIN,ROOM_ROLE_VIP);
            case 2:
                return joinNames(ROOM_ROLE_OWNER,ROOM_ROLE_VIP,ROOM_AUDIENCE);
            case 3:
                return joinNames(ROOM_ROLE_OWNER,ROOM_ROLE_VIP);
            case 4:
                return joinNames(ROOM_ROLE_OWNER,ROOM_ROLE_ADMIN,ROOM_AUDIENCE);
            case 5:	//房主　房管可以控制
                return joinNames(ROOM_ROLE_OWNER,ROOM_ROLE_ADMIN);
            case 6:	//房主　观众可以控制
                return joinNames(ROOM_ROLE_OWNER,ROOM_AUDIENCE);
            case 7:	//房主可以控制
                return joinNames(ROOM_ROLE_OWNER);
            default:
                return joinNames(ROOM_ROLE_OWNER);
        }
    }

    // 用全角逗号连接角色名
    private String joinNames(String... names) {
        // Puts the separator only between names, so ("A", "B", "C") gives "A，B，C". A single name
        // comes back unchanged, and no names give "".
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < names.length; i++) {
            builder.append(names[i]);
            if (i != names.length - 1) {
                builder.append("\uff0c");
            }
        }
        return builder.toString();
    }

    /**
     * Shows the user card only while the activity is alive and not finishing and the fragment is
     * attached. This guards against showing a dialog on a dead window.
     */
    @Override
    public void onBeforeLoad() {
        if (getActivity() == null || getActivity().isFinishing() || isDetached()) {
            return;
        }

        if (userCardDialog != null) {
            userCardDialog.show();
        }
    }
    /**
     * Code 108 carries the picked cover File. It is kept in coverFile for onRoomPicUpdated and
     * uploaded only when the network is up. Code 6106 refills the admin and VIP portraits and, for
     * owners and admins, redraws the muted and locked counts. Code 6107 finishes the host
     * activity.
     */
    @Override
    public void onEvent(EventBus.EventMessage msg) {
        switch (msg.code) {
        case 108:
            coverFile = (File) msg.data;
            if (NetworkMonitor.isNetworkConnected()) {
                LoadingDialog2.showLoading(getActivity(), R.string.loading);
                KRoomManager.getInstance().updateRoomPic(roomInfo.getRoomId(), coverFile, false);
            } else {
                ToastUtils.showTextRes(HSingApplication.getInstance(), R.string.net_is_invalid_tip);
            }
            break;
        case 6106:
            // adminList is always created in onCreate. The list is cleared and refilled in place
            // rather than replaced, so every holder of this list object sees the new contents.
            if(adminList!=null){
                adminList.clear();
            }
            if(KRoomJNI.fetchAdminList()!=null){
                adminList.addAll(KRoomJNI.fetchAdminList());
            }

            showPortraits(adminLayout, adminList);
            vipList.clear();
            if(KRoomJNI.fetchVipList()!=null){
                vipList.addAll(KRoomJNI.fetchVipList());
            }
            showPortraits(vipLayout, vipList);
            if(isOwner||isAdmin){
                silenceLayout.setOnClickListener(this);
                List<KRoomUserInfo> blacklist =  KRoomJNI.fetchBlackList();
                setupSettingItem(silenceLayout, R.string.kroom_silence, null, null, String.valueOf(blacklist == null ? 0 : blacklist.size()), false, true);

                lockLayout.setOnClickListener(this);
                List<KRoomUserInfo> locklist =  KRoomJNI.fetchLockList();
                setupSettingItem(lockLayout, R.string.kroom_lock, null, null, String.valueOf(locklist == null ? 0 : locklist.size()), false, true);
            }
            break;
        case 6107:
            getActivity().finish();
            break;
        }
    }



    /**
     * The four list screens are started through the activity with request code 3, so their results
     * go to the activity's onActivityResult rather than this fragment's. The setting types sent
     * are 10 for admins, 11 for VIPs, 14 for muted users and 15 for locked users.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.room_owner_layout:
                if (isOwner) {
                    startRoomNameEdit();
                } else {
                    KRoomUserInfo owner = KRoomJNI.fetchOwnerInfo();
                    userCardDialog.showUserInfo(owner);

                }
                break;
            case R.id.room_admin_layout:
                Intent intent1 = new Intent(getActivity(), KRoomSettingActivity.class);
                intent1.putExtra("extra_setting_type", 10);
                intent1.putExtra("extra_is_room_owner", isOwner);
                intent1.putExtra("extra_admin_vip_lock_list", adminList);
                getActivity().startActivityForResult(intent1, 3);
                break;
            case R.id.room_vip_layout:
                Intent intent2 = new Intent(getActivity(), KRoomSettingActivity.class);
                intent2.putExtra("extra_setting_type", 11);
                intent2.putExtra("extra_is_room_owner", isOwner);
                intent2.putExtra("extra_admin_vip_lock_list", vipList);
                getActivity().startActivityForResult(intent2, 3);
                break;
            case R.id.room_silence_layout:
                Intent intent3 = new Intent(getActivity(), KRoomSettingActivity.class);
                intent3.putExtra("extra_setting_type", 14);
                intent3.putExtra("extra_admin_vip_lock_list", silenceList);
                intent3.putExtra("extra_is_room_owner", isOwner);
                getActivity().startActivityForResult(intent3, 3);
                break;

            case R.id.room_lock_layout:
                Intent intent7 = new Intent(getActivity(), KRoomSettingActivity.class);
                intent7.putExtra("extra_setting_type", 15);
                intent7.putExtra("extra_admin_vip_lock_list", lockList);
                intent7.putExtra("extra_is_room_owner", isOwner);
                getActivity().startActivityForResult(intent7, 3);
                break;
            // Setting type 13 opens the mic-permission chooser with the current flag preselected.
            // It uses startActivity, so no result returns here.
            case R.id.room_who_can_mic_layout:
                if(isOwner||isAdmin){
                    Intent intent6 = new Intent(getActivity(), KRoomSettingActivity.class);
                    intent6.putExtra("extra_setting_type", 13);
                    intent6.putExtra("selected_flag", roomInfo.getPropers().getMic_control());
                    startActivity(intent6);
                }
                break;

            // The popup opens at the bottom of this fragment's view, preset to the room's current
            // mic limit.
            case R.id.room_mic_toplimit_layout:
                if(isOwner||isAdmin){
                    if(micLimitPopup!=null){
                        micLimitPopup.setMicLimit(roomInfo.getPropers().getMic_limit());
                        micLimitPopup.showAtLocation(getView(), Gravity.BOTTOM, 0, 0);
                    }
                }
                break;
            case R.id.room_profile_layout:
                if(isOwner){
                    startProfileEdit(v);
                }
                break;
            case R.id.room_announcement_layout:
                if (isOwner || isAdmin) {
                    startNoticeEdit(v);
                }
                break;
            // Setting type 12 opens the entry-permission screen, owner only, with the current type
            // and password passed in.
            case R.id.room_enter_permission_layout:
                if(isOwner){
                    Intent intent5 = new Intent(getActivity(), KRoomSettingActivity.class);
                    intent5.putExtra("extra_setting_type", 12);
                    intent5.putExtra("extra_permi_type", roomInfo.getType());
                    intent5.putExtra("extra_password", roomInfo.getPasswd());
                    startActivity(intent5);
                }
                break;
            // Starts the photo pick with a fixed cover file name. onActivityResult forwards the
            // result to PhotoPicker2.
            case R.id.room_modify_cover_tv:
                PhotoPicker2.pickPhoto(getActivity(), "room_cover.jpg");
                break;
            // The requested value is the opposite of allow_host as KRoomJNI reports it, not of the
            // switch's checked state. With allow_host equal to 1, it sends 0.
            case R.id.setting_host_switch:
                if (!NetworkMonitor.isNetworkConnected()) {
                    ToastUtils.showTextRes(HSingApplication.getInstance(), R.string.net_is_invalid_tip);
                    return;
                }

                if(KRoomJNI.fetchKRoomInfo().getPropers().getAllow_host()==1){
                    KRoomJNI.switchRoomHost(0);

                    if (loadingDialog != null && !loadingDialog.isShowing()) {
                        loadingDialog.show();
                    }
                }else{
                    KRoomJNI.switchRoomHost(1);

                    if (loadingDialog != null && !loadingDialog.isShowing()) {
                        loadingDialog.show();
                    }
                }

                break;
            case R.id.setting_pk_switch:
                if (!NetworkMonitor.isNetworkConnected()) {
                    ToastUtils.showTextRes(HSingApplication.getInstance(), R.string.net_is_invalid_tip);
                    return;
                }

                // PK changes go through a confirm dialog first. The current mode is passed along
                // so the dialog knows which way to switch.
                int oldMode = KRoomJNI.fetchKRoomInfo().getPropers().getPk();
                if (oldMode == 1) {
                    // 关闭PK
                    showPkConfirm(oldMode, ResourceManager.getInstance().getString(R.string.close_pk_hint));
                } else {
                    // 启用PK
                    showPkConfirm(oldMode, ResourceManager.getInstance().getString(R.string.open_pk_hint));
                }
                break;
            // Here the loading dialog is shown before the request. A hidden country sends 0 and a
            // visible one sends 1, and onRoomCode reports the outcome.
            case R.id.setting_country_switch:
                if (!NetworkMonitor.isNetworkConnected()) {
                    ToastUtils.showTextRes(HSingApplication.getInstance(), R.string.net_is_invalid_tip);
                    return;
                }
                if (loadingDialog != null && !loadingDialog.isShowing()) {
                    loadingDialog.show();
                }
                if(KRoomJNI.fetchKRoomInfo().getPropers().getHidden_country()){
                    KRoomJNI.hiddenCountry(0);
                }else{
                    KRoomJNI.hiddenCountry(1);
                }

                break;

        }
    }

    @Override
    public void onAction(int id, KRoomUserInfo user) {
        switch (id) {
            case R.id.kroom_card_comment_tv:// @TA
                Intent result = new Intent();
                result.putExtra("user_info", user);
                // The result is RESULT_CANCELED, so the caller must read the "user_info" extra
                // without relying on RESULT_OK.
                getActivity().setResult(Activity.RESULT_CANCELED, result);
                userCardDialog.dismiss();
                getActivity().finish();
                break;
            case R.id.kroom_card_mute_tv:// 禁言
                int roleFlag = user.getRole();
                if(roleFlag == 400){
                    ToastUtils.showTextRes(HSingApplication.getInstance(), R.string.cant_mute_manager);
                }else if(roleFlag == 500){
                    ToastUtils.showTextRes(HSingApplication.getInstance(), R.string.cant_mute_owner);
                }else if(roleFlag == 300){
                    ToastUtils.showTextRes(HSingApplication.getInstance(), R.string.cant_mute_vip);
                }else {
                    if (!NetworkMonitor.isNetworkConnected()) {
                        ToastUtils.showTextRes(HSingApplication.getInstance(), R.string.net_is_invalid_tip);
                    }
                }
                break;
        }

    }

    /**
     * Result of the upload started by event 108. On success it decodes the local coverFile rather
     * than downloading the new URL, and saves the returned room to RecentRoomStore. On failure it
     * shows a fixed text followed by the code in parentheses.
     */
    @Override
    public void onRoomPicUpdated(boolean success, int code, KRoom room) {
        LoadingDialog2.dismissLoading();
        if (success) {
            Bitmap bmp = BitmapUtils.decodeFileSafely(coverFile.getAbsolutePath(), null);
            roomBgImage.setImageBitmap(bmp);
            ToastUtils.showTextRes(HSingApplication.getInstance(), R.string.modify_success);
            RecentRoomStore.getInstance().saveRoom(room);
        } else {
            ToastUtils.showText(HSingApplication.getInstance(), "2131690936(" + code + ")");
        }
    }

    /**
     * The intro editor allows up to 120 bytes, with a hint that names 60, and may be left empty.
     * Enter is allowed. mContent is first set from roomInfo and then replaced by the row's visible
     * text, trimmed, so the editor opens with what the user sees.
     */
    private void startProfileEdit(View v) {

        TextView o = (TextView) v.findViewById(R.id.setting_content_tv);

        Intent intent = new Intent(getActivity(), EditActivity.class);
        EditParam param = new EditParam();
        param.mContent = roomInfo.getIntro();
        param.mHint = String.format(Locale.US, ResourceManager.getInstance().getString(R.string.can_input_word), 60);
        param.mMaxByteLength = 120.0;
        param.mMinByteLength = 0.0;
        param.mTitle = ResourceManager.getInstance().getString(R.string.kroom_profile);
        param.mOnSaveListener = new IntroEditListener();
        param.mEventId = EVENT_RESET_INFO;
        param.mContent = o.getText().toString().trim();
        intent.putExtra("edit_param", param);
        intent.putExtra("extra_allow_enter", true);
        ActivityNavigator.startActivitySafely(getActivity(), intent);
    }

    /**
     * The room name needs between 1 and 20 bytes, with a hint that names 10, and Enter is not
     * allowed. Spaces are filtered unless ApiConfig reports the special channel.
     */
    private void startRoomNameEdit() {
        Intent intent = new Intent(getActivity(), EditActivity.class);
        EditParam param = new EditParam();
        param.mContent = roomInfo.getName();
        param.mHint = String.format(Locale.US, ResourceManager.getInstance().getString(R.string.can_input_word), 10);
        param.mMaxByteLength = 20.0;
        param.mMinByteLength = 1.0;
        param.mTitle = ResourceManager.getInstance().getString(R.string.room_name);
        param.mFilterSpace = !(ApiConfig.isSpecialChannel());
        param.mOnSaveListener = new RoomNameEditListener();
        param.mEventId = EVENT_RESET_INFO;
        intent.putExtra("edit_param", param);
        intent.putExtra("extra_allow_enter", false);
        ActivityNavigator.startActivitySafely(getActivity(), intent);
    }

    /**
     * The notice editor allows up to 400 bytes, with a hint that names 200. As with the intro, the
     * visible trimmed text replaces the roomInfo value as the starting content.
     */
    private void startNoticeEdit(View v) {

        TextView o = (TextView) v.findViewById(R.id.setting_content_tv);

        Intent intent = new Intent(getActivity(), EditActivity.class);
        EditParam param = new EditParam();
        param.mContent = roomInfo.getBulletin();
        param.mHint = String.format(Locale.US,  ResourceManager.getInstance().getString(R.string.can_input_word), 200);
        param.mMaxByteLength = 400.0;
        param.mMinByteLength = 0.0;
        param.mTitle = ResourceManager.getInstance().getString(R.string.kroom_notice);
        param.mOnSaveListener = new NoticeEditListener();
        param.mEventId = EVENT_RESET_INFO;
        param.mContent = o.getText().toString().trim();
        intent.putExtra("edit_param", param);
        intent.putExtra("extra_allow_enter", true);
        ActivityNavigator.startActivitySafely(getActivity(), intent);
    }

    /**
     * These save callbacks are static nested classes, so they hold no reference to the fragment.
     * Each one shows a network-failure toast when its KRoomJNI call returns false.
     */
    private static class RoomNameEditListener extends EditActivity.SaveCallback {
        @Override
        public void onSave(String newValue) {
            if(!KRoomJNI.changeRoomName(newValue)){
                Toast.makeText(HSingApplication.getInstance(),  ResourceManager.getInstance().getString(R.string.hsing_net_fail), Toast.LENGTH_SHORT).show();
            }
        }
    }

    private static class IntroEditListener extends EditActivity.SaveCallback {
        @Override
        public void onSave(String newValue) {
            // Only the intro is passed, with a null notice and mode 1. NoticeEditListener passes
            // the reverse with mode 2.
            if(!KRoomJNI.changeRoomInfo(newValue,null, 1)){
                Toast.makeText(HSingApplication.getInstance(), ResourceManager.getInstance().getString(R.string.hsing_net_fail), Toast.LENGTH_SHORT).show();
            }
        }
    }

    private static class NoticeEditListener extends EditActivity.SaveCallback {
        @Override
        public void onSave(String newValue) {
            if(!KRoomJNI.changeRoomInfo(null, newValue, 2)){
                Toast.makeText(HSingApplication.getInstance(), ResourceManager.getInstance().getString(R.string.hsing_net_fail), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Collapses runs of line breaks before display. "a\n\n\nb" becomes "a\nb", and "\r\n\r\n"
     * becomes "\r\n". Null or empty text is passed on unchanged.
     */
    private void setItemText(View view, String text, boolean sizeAdjusting) {
        // Both views are looked up by the same ids in every row, so each row layout must contain
        // setting_content_tv and setting_name_tv.
        final TextView contentText = (TextView) view.findViewById(R.id.setting_content_tv);
        final TextView nameText = (TextView) view.findViewById(R.id.setting_name_tv);
        if (text != null && !text.isEmpty()) {
            // The "\r\n" runs are collapsed first, so the later "\r" and "\n" rules never split a
            // CRLF pair. For example, "a\r\n\r\nb" becomes "a\r\nb".
            text = text.replaceAll("(\r\n){2,}", "\r\n");
            text = text.replaceAll("\r{2,}", "\r");
            text = text.replaceAll("\n{2,}", "\n").trim();
        }
        // The content view is given new wrap-content params centred vertically, starting 96dp from
        // the start. For the app name that ApiConfig.appName is compared against, it starts at
        // 116dp with an 8dp end margin. Its padding is 13.33dp top and bottom and its text size
        // 13.33.
        if (sizeAdjusting) {
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                lp.setMarginStart(ScreenUtils.dipToPx(96));
            } else {
                lp.leftMargin = ScreenUtils.dipToPx(96);
            }
            if(ApiConfig.appName.equals("wekara")){
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    lp.setMarginStart(ScreenUtils.dipToPx(116));
                    lp.setMarginEnd(ScreenUtils.dipToPx(8));
                } else {
                    lp.leftMargin = ScreenUtils.dipToPx(116);
                    lp.rightMargin = ScreenUtils.dipToPx(8);
                }
            }	
            lp.addRule(RelativeLayout.CENTER_VERTICAL);
            // 内容
            contentText.setLayoutParams(lp);
            contentText.setGravity(Gravity.START);
            contentText.setPadding(0, ScreenUtils.dipToPx((float) 13.33), 0, ScreenUtils.dipToPx((float) 13.33));
            contentText.setTextSize((float) 13.33);
            contentText.setTextColor(HSingApplication.getInstance().getResources().getColor(R.color.gray));
        }
        contentText.setText(text);
        // Posting delays the margin change until after layout, so getLineCount() is valid.
        // Multi-line text gets a 13.33dp top and 28.67dp bottom margin on the title, and a single
        // line gets 21dp on both. In the channel branch from ApiConfig, the 14.67dp side margin
        // goes on the end instead of the start.
        contentText.post(new Runnable() {
            @Override
            public void run() {
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) nameText.getLayoutParams();
                if (contentText.getLineCount() > 1) {
                    if(ApiConfig.isGosingChannel()){
                        lp.setMargins(0, ScreenUtils.dipToPx((float) 13.33), ScreenUtils.dipToPx((float) 14.67),
                                ScreenUtils.dipToPx((float) 28.67));
                    }else{
                        lp.setMargins(ScreenUtils.dipToPx((float) 14.67), ScreenUtils.dipToPx((float) 13.33), 0,
                                ScreenUtils.dipToPx((float) 28.67));
                    }
                } else {
                    if(ApiConfig.isGosingChannel()){
                        lp.setMargins(0, ScreenUtils.dipToPx((float) 21), ScreenUtils.dipToPx((float) 14.67), ScreenUtils.dipToPx((float) 21));
                    }else{
                        lp.setMargins(ScreenUtils.dipToPx((float) 14.67), ScreenUtils.dipToPx((float) 21), 0, ScreenUtils.dipToPx((float) 21));
                    }
                }
                nameText.requestLayout();
            }
        });
    }

    /**
     * With an avatar, the content view is moved to sit just before the arrow, and a single avatar
     * is drawn at id 100. Without one, up to five portraits from the list are drawn. The title and
     * detail text are set in every case, and the arrow decides whether the end margin is 22dp or
     * 14.67dp.
     */
    @TargetApi(17)
    private void setupSettingItem(RelativeLayout relativeLayout, int titleId, KRoomUserInfo avatar, ArrayList<KRoomUserInfo> list, String detailText,
                                  boolean sizeAdjusting, boolean showArrow) {
        TextView nameText = (TextView) relativeLayout.findViewById(R.id.setting_name_tv);
        TextView contentText = (TextView) relativeLayout.findViewById(R.id.setting_content_tv);
        ImageView nextImage = (ImageView) relativeLayout.findViewById(R.id.setting_next_iv);

        nameText.setText(ResourceManager.getInstance().getString(titleId));

        if (avatar != null) {
            RelativeLayout.LayoutParams rp = (RelativeLayout.LayoutParams) contentText.getLayoutParams();
            // removeRule needs API 17, hence the @TargetApi(17) on this method.
            rp.removeRule(RelativeLayout.RIGHT_OF);
            rp.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            contentText.setPadding(0, 0, 0, 0);
            contentText.setGravity(Gravity.CENTER);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                rp.addRule(RelativeLayout.START_OF, R.id.setting_next_iv);
                rp.setMarginEnd(ScreenUtils.dipToPx(5.33f));
                rp.setMarginStart(0);
            } else {
                rp.addRule(RelativeLayout.LEFT_OF, R.id.setting_next_iv);
                rp.rightMargin = ScreenUtils.dipToPx(5.33f);
                rp.leftMargin = 0;
            }

            contentText.setText(avatar.getNick());
            contentText.setVisibility(View.VISIBLE);

            // Looking up id 100 first means repeated calls, such as from onRoomReset, update the
            // one avatar instead of stacking new ones.
            RoundImageView avatarImg = (RoundImageView) relativeLayout.findViewById(100);
            if (avatarImg == null) {
                avatarImg = new RoundImageView(getActivity());
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ScreenUtils.dipToPx(42), ScreenUtils.dipToPx(42));
                lp.addRule(RelativeLayout.CENTER_VERTICAL);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    lp.addRule(RelativeLayout.START_OF, R.id.setting_content_tv);
                    lp.setMarginEnd(ScreenUtils.dipToPx(5.33f));
                } else {
                    lp.addRule(RelativeLayout.LEFT_OF, R.id.setting_content_tv);
                    lp.rightMargin = ScreenUtils.dipToPx(5.33f);
                }
                avatarImg.setLayoutParams(lp);
                // Id 100 is how addCountryFlag finds this avatar to place the flag next to it. Later
                // calls reuse this avatar view instead of adding another.
                avatarImg.setId(100);
                relativeLayout.addView(avatarImg);
            }
            // The avatar image is requested only when the user has propers. Otherwise the view
            // stays blank.
            if (avatar.getPropers() != null) {
                ImageLoader.getInstance().displayImage(avatar.getSmallHeadImg(), avatarImg, HSingApplication.optionsDefault);
            }
        } else {
            showPortraits(relativeLayout, list);
        }

        // The detail text and the size adjustment are applied after the avatar or portraits are
        // placed.
        setItemText(relativeLayout, detailText, sizeAdjusting);

        if (showArrow) {
            nextImage.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) contentText.getLayoutParams();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                layoutParams.setMarginEnd(ScreenUtils.dipToPx(22));
            } else {
                layoutParams.rightMargin = ScreenUtils.dipToPx(22);
            }
        } else {
            nextImage.setVisibility(View.GONE);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) contentText.getLayoutParams();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                layoutParams.setMarginEnd(ScreenUtils.dipToPx((float) 14.67));
            } else {
                layoutParams.rightMargin = ScreenUtils.dipToPx((float) 14.67);
            }
        }
    }

    /**
     * Clears the row's portrait strip on every call, so refreshes do not pile up views. A null or
     * empty list leaves the strip empty, and at most five 42dp portraits are drawn. For example, 8
     * admins show the first 5.
     */
    private void showPortraits(View view, ArrayList<KRoomUserInfo> list) {
        LinearLayout portraitLayout = (LinearLayout) view.findViewById(R.id.portrait_layout);
        portraitLayout.removeAllViews();
        if (list == null || list.size() <= 0) {
            return;
        }
        int count = list.size();
        if (count > 5) {
            count = 5;
        }

        for (int i = 0; i < count; i++) {
            KRoomUserInfo info = list.get(i);
            RoundImageView roundImage = new RoundImageView(getActivity());
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ScreenUtils.dipToPx(42), ScreenUtils.dipToPx(42));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                lp.setMarginEnd(ScreenUtils.dipToPx(5.33f));
            } else {
                lp.rightMargin = ScreenUtils.dipToPx(5.33f);
            }
            roundImage.setLayoutParams(lp);
            portraitLayout.addView(roundImage);
            // Every slot gets a view, but its image is requested only when the user has propers.
            if (list.get(i).getPropers() != null) {
                ImageLoader.getInstance().displayImage(info.getSmallHeadImg(), roundImage, HSingApplication.optionsDefault);
            }
        }
    }

    /**
     * The remaining RoomEventListener2 and room callbacks are implemented as no-ops because this
     * screen only needs the reset and result callbacks above.
     */
    @Override
    public void onRoomFullEvent(int arg1, int arg2, String arg3, int arg4,	String arg5, int arg6, int arg7, int arg8, int arg9, int arg10,String arg11,String arg12,String arg13, String deviceId,
            JSONObject jsonData) {
    }

    @Override
    public void onRoomTextEvent(int arg1, int arg2, String arg3) {
    }

    @Override
    public void onRoomEventFive(int arg1, int arg2, int arg3, int arg4, int arg5, JSONObject eventData) {
    }

    @Override
    public void onRoomUserPair(int arg1, KRoomUserInfo arg2, KRoomUserInfo arg3) {
    }

    @Override
    public void onUserPairWithData(int arg1, KRoomUserInfo arg2, KRoomUserInfo arg3, JSONObject jsonData) {
    }

    @Override
    public void onRoomPair(int arg1, int arg2) {
    }

    @Override
    public void onRoomData(int arg1, JSONObject jsonData) {
    }

    @Override
    public void onRoomStringEvent(int arg1, String arg2) {
    }

    @Override
    public void onRoomStringData(int arg1, String arg2, JSONObject jsonData) {
    }

    @Override
    public void onRoomTextData(int arg1, String arg2, JSONObject jsonData) {
    }

    @Override
    public void onUserStrings(KRoomUserInfo arg1, String arg2, String arg3,String arg4, String deviceId, JSONObject jsonData) {
    }

    @Override
    public void onUserEnter(KRoomUserInfo arg1) {
    }

    @Override
    public void onUserLeave(KRoomUserInfo arg1) {
    }

    @Override
    public void onUserEventFive(KRoomUserInfo arg1, int arg2, int arg3, int arg4, int arg5, JSONObject eventData) {
    }

    @Override
    public void onUserEventData(KRoomUserInfo arg1, int arg2, JSONObject jsonData) {
    }

    @Override
    public void onUserPair(KRoomUserInfo arg1, KRoomUserInfo arg2) {
    }

    @Override
    public void onUserPairText(KRoomUserInfo arg1, KRoomUserInfo arg2, int arg3,String arg4) {
    }

    @Override
    public void onUserPairData(KRoomUserInfo arg1, KRoomUserInfo arg2, int arg3, JSONObject jsonData) {
    }

    @Override
    public void onUserPairEvent(KRoomUserInfo arg1, KRoomUserInfo arg2, int arg3, JSONObject jsonData) {
    }

    @Override
    public void onUserUpdate(KRoomUserInfo arg1) {
    }

    @Override
    public void onUserChanged(KRoomUserInfo arg1, JSONObject jsonData) {
    }

    @Override
    public void onUserData(KRoomUserInfo arg1, JSONObject jsonData) {
    }

    @Override
    public void onGiftSent(GiftBean arg1, KRoomUserInfo arg2, KRoomUserInfo arg3, int arg4, long arg5) {
    }

    @Override
    public void onUserInfo(KRoomUserInfo arg1, JSONObject jsonData) {
    }

    @Override
    public void onObjectData(Object arg1, JSONObject jsonData) {
    }

    @Override
    public void onNamedPairData(String arg1, KRoomUserInfo arg2, KRoomUserInfo arg3, int arg4, JSONObject jsonData) {
    }

    @Override
    public void onNamedListEvent(String arg1, String arg2, String arg3, String arg4, KRoomUserInfo arg5,
            List<KRoomUserInfo> arg6, JSONObject jsonData) {
    }

    @Override
    public void onStringsData(String arg1, String arg2, JSONObject jsonData) {
    }

    @Override
    public void onUserListData(List<KRoomUserInfo> arg1, JSONObject jsonData) {
    }

    @Override
    public void onUserListChanged(List<KRoomUserInfo> arg1, JSONObject jsonData) {
    }

    @Override
    public void onUserListUpdated(List<KRoomUserInfo> arg1, JSONObject jsonData) {
    }

    @Override
    public void onRawData(JSONObject arg1) {
    }

    @Override
    public void onRoomCodeText(int arg1, String arg2) {
    }

    @Override
    public void onRoomCodeData(int arg1, JSONObject jsonData) {
    }

    @Override
    public void onRoomUserList(int arg1, int arg2, List<KRoomUserInfo> arg3) {
    }

    @Override
    public void onUserList(List<KRoomUserInfo> userList) {
    }

    @Override
    public void onRoomFlags(boolean arg1, boolean arg2) {
    }

    @Override
    public void onRoomClosed() {
    }

    @Override
    public void onRoomName(String name) {
    }

    @Override
    public void onRoomMessage(int arg1, String arg2) {
    }

    @Override
    public void onRoomTip(int arg1, String arg2) {
    }

    @Override
    public void onRoomNotice(int arg1) {
    }

    @Override
    public void onRoomLevel(int arg1) {
    }

    @Override
    public void onRoomCounts(int arg1, int arg2, int arg3) {
    }




    /**
     * The dialog and its cancel button are built once. The confirm button is rebound on each call,
     * so the listener sees the current mode. Mode 1 turns PK off unless the room fragment reports
     * a PK in progress, and any other mode turns it on. The loading dialog appears only when a
     * request is sent.
     */
    public void showPkConfirm(final int mode, String hindString) {
        if(confirmDialog == null){
            confirmDialog = new ConfirmDialog(getActivity());
            confirmDialog.setGravity(Gravity.CENTER);
            confirmDialog.setTitle(ResourceManager.getInstance().getString(R.string.tip));
            confirmDialog.setCancelButton(ResourceManager.getInstance().getString(R.string.cancel), new ItemSelectListener() {
                @Override
                public void onItemSelected(DialogHandle dialog, int which) {
                    dialog.cancel();
                }
            });
        }
        confirmDialog.setConfirmButton(ResourceManager.getInstance().getString(R.string.confirm), new ItemSelectListener() {
            @Override
            public void onItemSelected(DialogHandle dialog, int which) {
                dialog.cancel();
                if(mode == 1){
                    //判断是否在pk中
                    if(KRoomHandler.getInstance().getRoomFragment().isPkRunning()){
                        ToastUtils.showText(getContext(), ResourceManager.getInstance().getString(R.string.switch_pk_tips));
                    }else {
                        KRoomJNI.switchPK(0);
                        if(loadingDialog!=null && !loadingDialog.isShowing()){
                            loadingDialog.show();
                        }
                    }

                }else{
                    KRoomJNI.switchPK(1);
                    if(loadingDialog!=null && !loadingDialog.isShowing()){
                        loadingDialog.show();
                    }
                }
            }
        });
        confirmDialog.setMessage(hindString);
        confirmDialog.show();
    }

    /**
     * Does nothing when the room hides the country or the user's zone code is 0. Otherwise it adds
     * a 26x17dp flag with id 200 just before the arrow and re-anchors the owner avatar (id 100,
     * created by setupSettingItem) to sit before the flag. That avatar must already exist in
     * ownerLayout.
     */
    private void addCountryFlag(UserInfo userInfo) {
        if (!KRoomJNI.fetchKRoomInfo().getPropers().getHidden_country()) {
            if (userInfo.countryZoneCode != 0) {
                ImageView country = new ImageView(getContext());
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ScreenUtils.dipToPx(26), ScreenUtils.dipToPx(17));
                lp.addRule(RelativeLayout.CENTER_VERTICAL);
                lp.addRule(RelativeLayout.START_OF, R.id.setting_next_iv);
                lp.setMarginEnd(ScreenUtils.dipToPx(7));
                country.setLayoutParams(lp);
                country.setId(200);
                Country c = CountryManager.getInstance().getCountry(userInfo.countryZoneCode);
                if (c != null) {
                    ImageLoader.getInstance().displayImage(c.url, country);
                }
                ownerLayout.addView(country);
                RelativeLayout.LayoutParams lp1 = (RelativeLayout.LayoutParams) ownerLayout.findViewById(100).getLayoutParams();
                lp1.addRule(RelativeLayout.START_OF, 200);

            }
        }

    }
}
