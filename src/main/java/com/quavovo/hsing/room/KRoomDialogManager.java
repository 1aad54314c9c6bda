/*
 * Keeps one process-wide manager that builds, shows and tears down the room screen's confirm
 * dialogs, menus and popups. Each dialog is built lazily against the activity from
 * getCurrentActivity, kept in a field and reused. Its dismiss method closes it and clears the
 * field, so the next show builds a new one against whatever activity is then current. Button
 * handlers pass their results either to the KRoomPresenter set through setPresenter or straight to
 * KRoomJNI native calls. The user menu works in stages: showUserMenu records the target,
 * buildUserMenu sets role flags and menu items, and the click handlers later read those flags.
 * release runs dismissAll and drops the singleton.
 */
package com.quavovo.hsing.room;

import JNI.pack.KRoomJNI;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.activity.BaseWebViewActivity;
import com.quavovo.hsing.agora.AgoraImpl;
import com.quavovo.hsing.agora.SongPlaybackListener;
import com.quavovo.hsing.dialog.CallListDialog;
import com.quavovo.hsing.dialog.ExitKroomTreasureDialog;
import com.quavovo.hsing.dialog.ExitRoomDialog;
import com.quavovo.hsing.dialog.FaceEffectDialog;
import com.quavovo.hsing.dialog.RoomNoticeDialog;
import com.quavovo.hsing.dialog.ItemSelectListener;
import com.quavovo.hsing.dialog.LinkMicDialog;
import com.quavovo.hsing.dialog.MicLinkDialog;
import com.quavovo.hsing.dialog.OpenBoxDialog;
import com.quavovo.hsing.dialog.OrderSongListDialog;
import com.quavovo.hsing.dialog.PkGiftDialog;
import com.quavovo.hsing.dialog.PkResultDialog;
import com.quavovo.hsing.dialog.RadioCountryPopup;
import com.quavovo.hsing.dialog.RadioExitPopup;
import com.quavovo.hsing.dialog.RadioMorePopup;
import com.quavovo.hsing.dialog.RoomNameDialog;
import com.quavovo.hsing.dialog.SaveSongDialog;
import com.quavovo.hsing.dialog.SeatApplyDialog;
import com.quavovo.hsing.dialog.SoundEffectDialog2;
import com.quavovo.hsing.fragment.SongListFragment;
import com.quavovo.hsing.listener.CardMuteListener;
import com.quavovo.hsing.listener.EffectListener;
import com.quavovo.hsing.listener.RoomActionListener;
import com.quavovo.hsing.model.KMicItem;
import com.quavovo.hsing.model.KRoom;
import com.quavovo.hsing.model.KRoomInfo;
import com.quavovo.hsing.model.KRoomUserInfo;
import com.quavovo.hsing.model.ShareItem;
import com.quavovo.hsing.model.Song;
import com.quavovo.hsing.ui.songfriends.ShareChannelDialog;
import com.quavovo.hsing.utils.ActivityNavigator;
import com.quavovo.hsing.utils.AppPrefs;
import com.quavovo.hsing.utils.KRoomHandler;
import com.quavovo.hsing.utils.KRoomShare;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.ApiConfig;
import com.quavovo.hsing.utils.UserInfoManager;
import com.quavovo.hsing.utils.http.NetworkMonitor;
import com.quavovo.hsing.views.ActionMenu;
import com.quavovo.hsing.views.BaseDialog2;
import com.quavovo.hsing.views.ConfirmDialog;
import com.quavovo.hsing.views.DialogHandle;
import com.quavovo.hsing.views.FaceEffectView;
import com.quavovo.hsing.views.KRoomLoadingDialog;
import com.quavovo.hsing.views.LiveEndDialog;
import com.quavovo.hsing.views.LoadingDialog2;
import com.quavovo.hsing.views.MicSettingsDialog;
import com.quavovo.hsing.views.RadioFocusDialog;
import com.quavovo.hsing.views.RoomPwdDialog;
import com.quavovo.hsing.views.SearchAnchorDialog;
import com.quavovo.hsing.views.ShareDialog2;
import com.quavovo.hsing.views.SoundEffectView;
import com.quavovo.hsing.views.ToastUtils;
import com.quavovo.hsing.views.card.KRoomUserCardDialog;
import com.quavovo.hsing.views.card.LeftPanelPopup;
import com.quavovo.hsing.views.card.RightPanelPopup;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.lasque.tusdk.api.video.preproc.filter.TuSDKFilterEngine;

/**
 * Also serves as the RoomActionListener handed to the guest password dialog and both mic settings
 * dialogs, so their callbacks come back through onPasswordEntered.
 */
public class KRoomDialogManager implements RoomActionListener {

    /**
     * Role codes compared against KRoomUserInfo.getRole() and against the caller's role, and
     * passed to KRoomJNI.setRole. Taking any of these roles away is done by setRole with 10, not
     * with one of these constants.
     */
    private static final int Role_VIP = 300;
    private static final int Role_Manager = 400;
    private static final int Role_Owner = 500;
    private static final int Role_silence = 2000;
    private static final int Role_Lock = 3000;

    /**
     * Volatile, so the double-checked locking in getInstance never hands out a half-built instance
     * to another thread.
     */
    private static volatile KRoomDialogManager instance;
    /**
     * The role of the user opening the menu, as passed to showUserMenu. buildUserMenu and
     * showLockGuestDialog compare it with Role_Owner and Role_Manager to decide which items and
     * checks apply.
     */
    private int myRole;
    /**
     * The target user's role flags, rewritten by buildUserMenu on each showUserMenu. The menu
     * click handlers read them later, so they always describe the user whose menu was opened last.
     */
    private boolean isOwner;
    private boolean isManager;
    private boolean isVip;
    private boolean isMuted;
    private boolean isLocked;
    private boolean isAnchor;
    private KRoomPresenter presenter;
    /**
     * Uid of the user whose menu was opened last. setManager, setVip, muteUser and the lock
     * confirm in buildRoleDialog all apply their role change to this uid.
     */
    private int targetUid;

    /**
     * Cached dialogs and popups. A null field means the dialog was never built or has been torn
     * down by its dismiss method.
     */
    private ConfirmDialog exitMicDialog;
    private ConfirmDialog cancelDialog;
    private ConfirmDialog confirmHostDialog;
    private ConfirmDialog startRadioDialog;
    private ConfirmDialog exitKRoomDialog;
    private ConfirmDialog tipDialog;
    private ConfirmDialog confirmDialog;
    private ConfirmDialog vipFaceDialog;
    private KRoomLoadingDialog loadingDialog;
    private ConfirmDialog anchorDialog;
    private ConfirmDialog liveModeDialog;
    private ExitRoomDialog roomInfoDialog;
    /**
     * Backing list shared with menuDialog. showUserMenu clears and refills it, and the click
     * handler indexes into it by position, so it must not change while the menu is showing.
     */
    private ArrayList<ActionMenu.ActionMenuItem> menuItems;
    /**
     * Backing list for hostMenuDialog, refilled on each showHostMenu in the same way as menuItems.
     */
    private ArrayList<ActionMenu.ActionMenuItem> hostMenuItems;
    private BaseDialog2 menuDialog;
    private BaseDialog2 hostMenuDialog;
    private ConfirmDialog reconnectDialog;
    private ConfirmDialog pleaseReconnectDialog;
    private RoomPwdDialog guestMenuDialog;
    private ConfirmDialog genericDialog;
    private ConfirmDialog reconnectCancelDialog;
    private ConfirmDialog enterRoomDialog;
    private ExitKroomTreasureDialog micModeDialog;
    private ConfirmDialog unlockDialog;
    private ConfirmDialog mRoleDialog1;
    private FaceEffectDialog filterDialog;
    private SeatApplyDialog seatListDialog;
    private LinkMicDialog inviteDialog;
    private ShareDialog2 userCardDialog;
    private SearchAnchorDialog userListDialog;
    private RadioFocusDialog seatMenuDialog;
    private OrderSongListDialog orderSongDialog;
    private OpenBoxDialog volumePopup;
    private SaveSongDialog songPickDialog;
    private BaseDialog2 seatPopupMenu;
    private CallListDialog userSelectDialog;
    private ConfirmDialog removeSeatDialog;
    private ShareChannelDialog inviteShareDialog;
    private LiveEndDialog giftPanel;
    /**
     * Share callback paired with inviteShareDialog. createInviteDialog builds both together, and
     * dismissInviteDialogs drops both together.
     */
    private KRoomShare shareHelper;
    private ConfirmDialog alertDialog;
    private MicLinkDialog waitingDialog;
    private ConfirmDialog danmuMoneyDialog;
    private ConfirmDialog nobleDialog;
    private PkResultDialog micListDialog;
    private RoomNoticeDialog giftPopup;
    private RadioCountryPopup micTipPopup;
    private RoomNameDialog sharePopup;
    private RadioExitPopup roomSettingPopup;
    private PkGiftDialog pkGiftPopup;
    private LeftPanelPopup leftPanel;
    private RightPanelPopup rightPanel;
    private RadioMorePopup micPopup;
    /**
     * Mic settings dialogs for the two modes, built with mode 0 and mode 1 by createMicSettings.
     */
    private MicSettingsDialog micSettingsFront;
    private MicSettingsDialog micSettingsBack;
    /**
     * Two separate SoundEffectDialog2 instances. effectDialog is built plainly by
     * createEffectDialog. soundEffectPanel is built with mode 1 and a selection listener, and is
     * the only one that setEffectLevel and setSoundEffectEnabled reach.
     */
    private SoundEffectDialog2 effectDialog;
    private SoundEffectDialog2 soundEffectPanel;
    private ConfirmDialog finishLiveDialog;
    /**
     * Listener saved by createPopups. showPopupAt reuses it to rebuild a popup after dismissPopups
     * has cleared that popup's field.
     */
    private CardMuteListener seatCallback;

    /**
     * Private, so getInstance is the only way to get the manager. The constructor keeps no state.
     */
    private KRoomDialogManager(){
        HSingApplication.getInstance();
    }

    /**
     * After release clears the instance, the next call here builds a fresh manager that has no
     * presenter, so setPresenter must be called again before any presenter-bound button is
     * pressed.
     */
    public static KRoomDialogManager getInstance() {
        if (instance == null) {
            synchronized (KRoomDialogManager.class) {
                if (instance == null) {
                    instance = new KRoomDialogManager();
                }
            }
        }
        return instance;
    }

    /**
     * If the target is muted, setRole with 10 lifts the mute. Otherwise a manager, VIP or locked
     * target is refused with a toast, checked in that order, and only a plain user is set to
     * Role_silence. Example: a target with role 400 sets isManager, so the cant_mute_manager toast
     * shows and no native call is made.
     */
    private void muteUser(){
        if (isMuted) {
            KRoomJNI.setRole(targetUid, 10);
        }else {
            if (isManager) {
                ToastUtils.showText(HSingApplication.getInstance(),ResourceManager.getInstance().getString(R.string.cant_mute_manager));
            }else {
                if (isVip) {
                    ToastUtils.showText(HSingApplication.getInstance(),ResourceManager.getInstance().getString(R.string.cant_mute_vip));
                }else {
                    if (isLocked) {
                        ToastUtils.showText(HSingApplication.getInstance(),ResourceManager.getInstance().getString(R.string.user_has_locked_cant_to_muted));
                    }else {
                        KRoomJNI.setRole(targetUid, Role_silence);
                    }
                }
            }
        }
    }

    /**
     * Toggles manager status for targetUid. An existing manager is reset with role 10. A VIP,
     * muted or locked target is refused with a toast, checked in that order. Anyone else gets
     * Role_Manager. The flags come from the last buildUserMenu.
     */
    private void setManager(){
        if (isManager) {
            KRoomJNI.setRole(targetUid, 10);
        }else {
            if (isVip) {
                ToastUtils.showText(HSingApplication.getInstance(),ResourceManager.getInstance().getString(R.string.user_is_vip_dont_set_to_admin));
            }else {
                if (isMuted) {
                    ToastUtils.showText(HSingApplication.getInstance(),ResourceManager.getInstance().getString(R.string.user_has_muted_dont_set_to_admin));
                }else {
                    if (isLocked) {
                        ToastUtils.showText(HSingApplication.getInstance(),ResourceManager.getInstance().getString(R.string.user_has_locked_dont_set_to_admin));
                    }else {
                        KRoomJNI.setRole(targetUid, Role_Manager);
                    }
                }
            }
        }
    }

    /**
     * Mirror of setManager for the VIP role. A current VIP is reset with role 10. A manager, muted
     * or locked target gets a toast instead. Otherwise the target becomes Role_VIP.
     */
    private void setVip(){
        if (isVip) {
            KRoomJNI.setRole(targetUid, 10);
        }else {
            if (isManager) {
                ToastUtils.showText(HSingApplication.getInstance(),ResourceManager.getInstance().getString(R.string.user_is_admin_dont_set_to_vip));
            }else {
                if (isMuted) {
                    ToastUtils.showText(HSingApplication.getInstance(),ResourceManager.getInstance().getString(R.string.user_has_muted_dont_set_to_vip));
                }else {
                    if (isLocked) {
                        ToastUtils.showText(HSingApplication.getInstance(),ResourceManager.getInstance().getString(R.string.user_has_locked_dont_set_to_vip));
                    }else {
                        KRoomJNI.setRole(targetUid, Role_VIP);
                    }
                }
            }
        }
    }

    /**
     * True when there is no activity or the activity is finishing. Most show methods return early
     * on this, so no dialog is built on a window that is going away.
     */
    private boolean isActivityInvalid(){
        return getCurrentActivity() == null || getCurrentActivity().isFinishing();
    }

    /**
     * Built once and then reused. Returns null if it was never built and there is no activity,
     * which is why showExitDialog checks isActivityInvalid first. The OK button cancels the dialog
     * before asking the presenter to leave the room.
     */
    private ConfirmDialog getExitMicDialog(){
        if (exitMicDialog == null && getCurrentActivity() != null) {
            exitMicDialog = new ConfirmDialog(getCurrentActivity());
            exitMicDialog.setGravity(Gravity.CENTER);
            exitMicDialog.setMessage(ResourceManager.getInstance().getString(R.string.exit_mymic_kroom_tip));
            exitMicDialog.setPositiveButton(ResourceManager.getInstance().getString(R.string.ok), new ItemSelectListener() {
                @Override
                public void onItemSelected(DialogHandle dialog, int position) {
                    dialog.cancel();
                    presenter.exitRoom();
                }
            });
            exitMicDialog.setNegativeButton(ResourceManager.getInstance().getString(R.string.think), new ItemSelectListener() {
                @Override
                public void onItemSelected(DialogHandle dialog, int position) {
                    dialog.cancel();
                }
            });
        }
        return exitMicDialog;
    }

    /**
     * Its message is not set here. showCancelDialog sets it from a string resource each time the
     * dialog is shown while hidden. Confirm cancels the dialog and then asks the presenter to
     * close the mic.
     */
    private ConfirmDialog getCancelDialog(){
        if (cancelDialog == null && getCurrentActivity() != null) {
            cancelDialog = new ConfirmDialog(getCurrentActivity());
            cancelDialog.setGravity(Gravity.CENTER);
            cancelDialog.setNegativeButton(ResourceManager.getInstance().getString(R.string.cancel),
                    new ItemSelectListener() {
                        @Override
                        public void onItemSelected(DialogHandle dialog, int position) {
                            dialog.cancel();
                        }
                    });
            cancelDialog.setPositiveButton(ResourceManager.getInstance().getString(R.string.confirm), new ItemSelectListener() {
                @Override
                public void onItemSelected(DialogHandle dialog, int position) {
                    dialog.cancel();
                    presenter.closeMic();
                }
            });
        }
        return cancelDialog;
    }

    /**
     * Closes the share channel dialog and drops both it and its share helper, so the next
     * getShareCallback or showInvitePopup builds a new matching pair.
     */
    private void dismissInviteDialogs(){
        if (inviteShareDialog != null) {
            inviteShareDialog.dismiss();
            inviteShareDialog = null;
        }
        if (shareHelper != null) {
            shareHelper.showDialog();
            shareHelper = null;
        }
    }

    private void dismissModeSwitchDialog(){
        if (liveModeDialog != null) {
            liveModeDialog.dismiss();
            liveModeDialog = null;
        }
    }

    private void dismissConfirmHostDialog(){
        if (confirmHostDialog != null) {
            confirmHostDialog.dismiss();
            confirmHostDialog = null;
        }
    }

    private void dismissRoomInfoDialog(){
        if (roomInfoDialog != null) {
            roomInfoDialog.dismiss();
            roomInfoDialog = null;
        }
    }

    private void dismissModeDialog(){
        if (micModeDialog != null) {
            micModeDialog.dismiss();
            micModeDialog=null;
        }
    }

    /**
     * release is called after dismiss so the filter dialog frees its own resources before the
     * field is cleared; ensureFilterDialog then builds a new one on the next use.
     */
    private void dismissFilterDialog(){
        if (filterDialog != null) {
            filterDialog.dismiss();
            filterDialog.release();
            filterDialog = null;
        }
    }

    private void dismissHostMenu(){
        if (hostMenuDialog != null) {
            hostMenuDialog.dismiss();
            hostMenuDialog = null;
        }
    }

    private void dismissMenuDialog(){
        if (menuDialog != null) {
            menuDialog.dismiss();
            menuDialog = null;
        }
    }

    /**
     * Dismisses only while the dialog is showing, but always clears the field, so a hidden guest
     * menu is rebuilt as well.
     */
    private void dismissGuestMenu(){
        if (guestMenuDialog != null && guestMenuDialog.isShowing()) {
            guestMenuDialog.dismiss();
        }
        guestMenuDialog = null;
    }

    private void dismissRemoveSeatDialog(){
        if (removeSeatDialog != null) {
            removeSeatDialog.dismiss();
            removeSeatDialog = null;
        }
    }

    private void dismissSeatListDialog(){
        if (seatListDialog != null) {
            seatListDialog.dismiss();
            seatListDialog = null;
        }
    }

    private void dismissStartRadioDialog(){
        if (startRadioDialog != null) {
            startRadioDialog.dismiss();
            startRadioDialog = null;
        }
    }

    private void dismissVipFaceDialog(){
        if (vipFaceDialog != null) {
            vipFaceDialog.dismiss();
            vipFaceDialog = null;
        }
    }

    /**
     * Picks the share tip. A room with getPk() of 1 gets the PK text, and a radio room takes the
     * radio text whatever its PK value. Any other room, or no room at all, gets the generic text.
     * Example: a radio room with pk 1 gets invite_friends_play_radio. With no activity nothing is
     * built, and shareHelper stays null.
     */
    private void createInviteDialog(){
        KRoom room = KRoomHandler.getInstance().getRoom();
        String shareTip = room != null && room.getPk() == 1 ? ResourceManager.getInstance().getString(R.string.invite_friends_play_pk) : ResourceManager.getInstance().getString(R.string.invite_friends_play);
        if (room != null && room.isRadio()) {
            shareTip = ResourceManager.getInstance().getString(R.string.invite_friends_play_radio);
        }
        if (getCurrentActivity() == null){
            return;
        }
        // The share dialog is built with no second argument and with the chosen tip.
        // KRoomShare.create binds the helper to this dialog, so the two are always replaced
        // together.
        inviteShareDialog = new ShareChannelDialog(getCurrentActivity(), null,shareTip);
        shareHelper = KRoomShare.create(getCurrentActivity(), inviteShareDialog);
    }

    public void dismissAlertDialog() {
        if (alertDialog != null) {
            alertDialog.dismiss();
            alertDialog = null;
        }
    }

    public void dismissSeatPopupMenu() {
        if (seatPopupMenu != null) {
            seatPopupMenu.dismiss();
            seatPopupMenu = null;
        }
    }

    public void dismissGiftPopup() {
        if (giftPopup != null) {
            giftPopup.dismiss();
            giftPopup = null;
        }
    }

    public void dismissVolumePopup() {
        if (volumePopup != null) {
            volumePopup.dismiss();
            volumePopup = null;
        }
    }

    public void dismissNobleDialog() {
        if (nobleDialog != null) {
            nobleDialog.dismiss();
            nobleDialog = null;
        }
    }

    public void dismissOrderSongDialog() {
        if (orderSongDialog != null) {
            orderSongDialog.dismiss();
            orderSongDialog = null;
        }
    }

    public void dismissUserCardDialog() {
        if (userCardDialog != null) {
            userCardDialog.dismiss();
            userCardDialog = null;
        }
    }

    public void dismissSeatMenuDialog() {
        if (seatMenuDialog != null) {
            seatMenuDialog.dismiss();
            seatMenuDialog = null;
        }
    }

    public void dismissMicSettings() {
        if (micSettingsFront != null) {
            micSettingsFront.dismiss();
            micSettingsFront = null;
        }
        if (micSettingsBack != null) {
            micSettingsBack.dismiss();
            micSettingsBack = null;
        }
    }

    /**
     * Clears the field even when the dialog was never built, so buildReconnectDialog starts fresh
     * next time.
     */
    public void dismissReconnectDialog() {
        if (reconnectDialog != null) {
            reconnectDialog.dismiss();
        }
        reconnectDialog = null;
    }

    /**
     * Like the other pass-through methods here, this needs setPresenter to have been called, since
     * presenter is used without a null check.
     */
    public void refreshRoom(){
        presenter.refreshRoom();
    }

    /**
     * Dismisses the picker and clears the field. showSongPicker then builds a new picker, which
     * also takes the dismiss listener passed to that later call.
     */
    public void dismissSongPicker() {
        if (songPickDialog != null) {
            songPickDialog.dismiss();
        }
        songPickDialog = null;
    }

    public void dismissUserList() {
        if (userListDialog != null) {
            userListDialog.dismiss();
            userListDialog = null;
        }
    }

    public void dismissLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    /**
     * Dismisses only when showing but always clears the field, so getCancelDialog builds a new
     * dialog on the next showCancelDialog.
     */
    public void dismissCancelDialog() {
        if (cancelDialog != null && cancelDialog.isShowing()) {
            cancelDialog.dismiss();
        }
        cancelDialog = null;
    }

    public void dismissGenericDialog() {
        if (genericDialog != null) {
            genericDialog.dismiss();
        }
        genericDialog = null;
    }

    public void dismissUnlockDialog() {
        if (unlockDialog != null) {
            unlockDialog.dismiss();
        }
        unlockDialog = null;
    }

    /**
     * Leaves the room through the presenter, the same path the exit confirm buttons take.
     */
    public void closeRoom(){
        presenter.exitRoom();
    }

    /** Leaving from the radio room's exit popup. */
    public void exitRadioRoom() {
        closeRoom();
    }

    /**
     * Tears down every dialog, then drops the singleton so the next getInstance starts with empty
     * fields and no presenter.
     */
    public void release() {
        dismissAll();
        instance = null;
    }

    /**
     * Runs every dismiss method, covering both radio and non-radio seat popups and clearing the
     * sound effect panel for good. Afterwards every cached field is null, so each later show
     * builds against whatever activity is current then.
     */
    public void dismissAll() {
        dismissExitDialogs();
        dismissGenericDialog();
        dismissGuestMenu();
        dismissCancelDialog();
        dismissEnterRoom();
        dismissReconnectDialog();
        dismissConfirmDialog();
        dismissRoleDialog();
        dismissTipDialog();
        dismissUnlockDialog();
        dismissMenuDialog();
        dismissEffectDialog();
        dismissPleaseReconnect();
        dismissMicSettings();
        dismissAlertDialog();
        dismissGiftPopup();
        dismissLoading();
        dismissFinishLive();
        dismissAnchorDialog();
        dismissUserList();
        dismissGiftPanel();
        dismissUserCardDialog();
        dismissSeatMenuDialog();
        dismissWaiting();
        dismissUserSelect();
        dismissInviteDialog();
        dismissOrderSongDialog();
        dismissSoundEffectPanel(true);
        dismissReconnectCancel();
        dismissInviteDialogs();
        dismissStartRadioDialog();
        dismissHostMenu();
        dismissConfirmHostDialog();
        dismissSeatListDialog();
        dismissSeatPopupMenu();
        dismissSongPicker();
        dismissModeSwitchDialog();
        dismissRemoveSeatDialog();
        dismissSharePopup();
        dismissMicTipPopup();
        dismissRoomSettingPopup();
        dismissPopups(true);
        dismissPopups(false);
        dismissMicList();
        dismissBeautyPopup();
        dismissFilterDialog();
        dismissVipFaceDialog();
        dismissNobleDialog();
        dismissDanmuMoney();
        dismissVolumePopup();
        dismissRoomInfoDialog();
        dismissModeDialog();
    }

    /**
     * Refreshes the effect dialog only if it has been built; otherwise the call does nothing.
     */
    public void applyEffect() {
        if (effectDialog != null) {
            effectDialog.refresh();
        }
    }

    /**
     * Reloads the order list if the dialog exists, so an open list picks up song changes without
     * being rebuilt.
     */
    public void refreshOrderSongs() {
        if (orderSongDialog != null) {
            orderSongDialog.refresh();
        }
    }

    /**
     * Confirm before taking the host mic. OK dismisses the dialog and calls KRoomJNI.createMic
     * with 1. The dialog is reused until dismissConfirmHostDialog clears it.
     */
    public void showConfirmHost() {
        if (isActivityInvalid()) {
            return;
        }
        if (confirmHostDialog == null && getCurrentActivity() != null) {
            confirmHostDialog = new ConfirmDialog(getCurrentActivity());
            confirmHostDialog.setGravity(Gravity.CENTER);
            confirmHostDialog.setMessage(ResourceManager.getInstance().getString(R.string.confirm_host));
            confirmHostDialog.setNegativeButton(ResourceManager.getInstance().getString(R.string.cancel), new ItemSelectListener() {
                @Override
                public void onItemSelected(DialogHandle dialog, int position) {
                    dialog.dismiss();
                }
            });
            confirmHostDialog.setPositiveButton(ResourceManager.getInstance().getString(R.string.ok), new ItemSelectListener() {
                @Override
                public void onItemSelected(DialogHandle dialog, int position) {
                    dialog.dismiss();
                    KRoomJNI.createMic(1);
                }
            });
        }
        confirmHostDialog.show();
    }

    /**
     * OK shows a LoadingDialog2 on the current activity, asks the native layer to finish the live,
     * and then cancels this dialog.
     */
    public void showConfirmRemoveAnchor() {
        if (isActivityInvalid()) {
            return;
        }
        if (anchorDialog == null && getCurrentActivity() != null) {
            anchorDialog = new ConfirmDialog(getCurrentActivity());
            anchorDialog.setGravity(Gravity.CENTER);
            anchorDialog.setMessage(ResourceManager.getInstance().getString(R.string.confirm_remove_anchor));
            anchorDialog.setNegativeButton(ResourceManager.getInstance().getString(R.string.cancel), new ItemSelectListener() {
                @Override
                public void onItemSelected(DialogHandle dialog, int position) {
                    dialog.cancel();
                }
            });
            anchorDialog.setPositiveButton(ResourceManager.getInstance().getString(R.string.ok), new ItemSelectListener() {
                @Override
                public void onItemSelected(DialogHandle dialog, int position) {
                    LoadingDialog2.show(getCurrentActivity());
                    KRoomJNI.finishLive();
                    dialog.cancel();
                }
            });
        }
        anchorDialog.show();
    }

    /**
     * On confirm the Agora channel is stopped before the native layer is told to finish the live,
     * so the audio channel is released before the live ends.
     */
    public void showConfirmFinishLive() {
        if (isActivityInvalid()) {
            return;
        }
        if (finishLiveDialog == null && getCurrentActivity() != null) {
            finishLiveDialog = new ConfirmDialog(getCurrentActivity());
            finishLiveDialog.setGravity(Gravity.CENTER);
            finishLiveDialog.setMessage(ResourceManager.getInstance().getString(R.string.confirm_finish_live));
            finishLiveDialog.setNegativeButton(ResourceManager.getInstance().getString(R.string.cancel), new ItemSelectListener() {
                @Override
                public void onItemSelected(DialogHandle dialog, int position) {
                    dialog.cancel();
                }
            });
            finishLiveDialog.setPositiveButton(ResourceManager.getInstance().getString(R.string.confirm), new ItemSelectListener() {
                @Override
                public void onItemSelected(DialogHandle dialog, int position) {
                    AgoraImpl.getInstance().stopChannel();
                    KRoomJNI.finishLive();
                    dialog.cancel();
                }
            });
        }
        finishLiveDialog.show();
    }

    /**
     * The dialog is built once and then only shown again. Go to charge opens the wallet from the
     * application context, not from an activity.
     */
    public void showDanmuMoneyTip() {
        if (danmuMoneyDialog == null) {
            danmuMoneyDialog = new ConfirmDialog(getCurrentActivity());
            danmuMoneyDialog.setGravity(Gravity.CENTER);
            danmuMoneyDialog.setMessage(ResourceManager.getInstance().getString(R.string.danmu_money_tip));
            danmuMoneyDialog.setNegativeButton(ResourceManager.getInstance().getString(R.string.i_know), new ItemSelectListener() {
                @Override
                public void onItemSelected(DialogHandle dialog, int position) {
                    dialog.dismiss();
                }
            });
            danmuMoneyDialog.setPositiveButton(ResourceManager.getInstance().getString(R.string.go_to_charge), new ItemSelectListener() {
                @Override
                public void onItemSelected(DialogHandle dialog, int position) {
                    ActivityNavigator.openWallet(HSingApplication.getInstance());
                    dialog.dismiss();
                }
            });
        }
        danmuMoneyDialog.show();
    }

    /**
     * Open noble starts BaseWebViewActivity with the nobility page address under the
     * base_webview_url extra, launched from the current activity.
     */
    public void showDanmuNobleTip() {
        if (nobleDialog == null) {
            nobleDialog = new ConfirmDialog(getCurrentActivity());
            nobleDialog.setGravity(Gravity.CENTER);
            nobleDialog.setMessage(ResourceManager.getInstance().getString(R.string.danmu_noble_tip));
            nobleDialog.setNegativeButton(ResourceManager.getInstance().getString(R.string.i_know), new ItemSelectListener() {
                @Override
                public void onItemSelected(DialogHandle dialog, int position) {
                    dialog.dismiss();
                }
            });
            nobleDialog.setPositiveButton(ResourceManager.getInstance().getString(R.string.open_noble), new ItemSelectListener() {
                @Override
                public void onItemSelected(DialogHandle dialog, int position) {
                    dialog.dismiss();
                    Intent intent = new Intent(getCurrentActivity(), BaseWebViewActivity.class);
                    intent.putExtra("base_webview_url", ApiConfig.NOBILITY_URL);
                    getCurrentActivity().startActivity(intent);
                }
            });
        }
        nobleDialog.show();
    }

    /**
     * Registers this manager as the dialog's listener, so a submitted password arrives in
     * onPasswordEntered. The dialog is shown only when it is not already showing.
     */
    public void showGuestMenu() {
        if (isActivityInvalid()) {
            return;
        }
        if (guestMenuDialog == null && getCurrentActivity() != null) {
            guestMenuDialog = new RoomPwdDialog(getCurrentActivity());
            guestMenuDialog.setListener(this);
        }
        if (guestMenuDialog != null && !guestMenuDialog.isShowing()) {
            guestMenuDialog.show();
        }
    }

    /**
     * Pass-through to the presenter; unlike most show methods it does not check the activity.
     */
    public void switchMicMode() {
        presenter.switchMicMode();
    }

    /**
     * Reuses the loading dialog until dismissLoading clears it.
     */
    public void showLoading() {
        if (isActivityInvalid()) {
            return;
        }
        if (loadingDialog == null && getCurrentActivity() != null) {
            loadingDialog = new KRoomLoadingDialog(getCurrentActivity());
        }
        loadingDialog.show();
    }

    /**
     * OK restarts a radio live with the tag id, tag name and title stored from the room's last
     * live, taken from the native room info. The tag id goes through Integer.valueOf, so a
     * non-numeric stored id throws NumberFormatException and the dialog stays open.
     */
    public void showStartRadio() {
        if (isActivityInvalid()) {
            return;
        }
        if (startRadioDialog == null && getCurrentActivity() != null) {
            startRadioDialog = new ConfirmDialog(getCurrentActivity());
            startRadioDialog.setGravity(Gravity.CENTER);
            startRadioDialog.setMessage(ResourceManager.getInstance().getString(R.string.confirm_start_radio_live));
            startRadioDialog.setNegativeButton(ResourceManager.getInstance().getString(R.string.cancel), new ItemSelectListener() {
                @Override
                public void onItemSelected(DialogHandle dialog, int position) {
                    dialog.dismiss();
                }
            });
            startRadioDialog.setPositiveButton(ResourceManager.getInstance().getString(R.string.ok), new ItemSelectListener() {
                @Override
                public void onItemSelected(DialogHandle dialog, int position) {
                    KRoomInfo roomInfo = KRoomJNI.fetchKRoomInfo();
                    String tagId = roomInfo.getPropers().getLast_tagId();
                    String tagName = roomInfo.getPropers().getLast_tagName();
                    String title = roomInfo.getPropers().getLast_title();
                    KRoomJNI.createLive(Integer.valueOf(tagId), tagName, title);
                    dialog.dismiss();
                }
            });
        }
        startRadioDialog.show();
    }

    /**
     * The dialog object is reused, but its non-cancelable flag, message and both buttons are set
     * again on every call. Open VIP launches the web view with the VIP join page, then dismisses.
     */
    public void showVipFaceTip() {
        if (vipFaceDialog == null) {
            vipFaceDialog = new ConfirmDialog(getCurrentActivity());
        }
        vipFaceDialog.setCancelable(false);
        vipFaceDialog.setMessage(ResourceManager.getInstance().getString(R.string.vip_face_effect_tip));
        vipFaceDialog.setPositiveButton(ResourceManager.getInstance().getString(R.string.open_vip), new ItemSelectListener() {
            @Override
            public void onItemSelected(DialogHandle dialog, int position) {
                Intent intent = new Intent(getCurrentActivity(), BaseWebViewActivity.class);
                intent.putExtra("base_webview_url", ApiConfig.JOIN_VIP_URL);
                getCurrentActivity().startActivity(intent);
                vipFaceDialog.dismiss();
            }
        });
        vipFaceDialog.setNegativeButton(ResourceManager.getInstance().getString(R.string.open_vip_lastly), new ItemSelectListener() {
            @Override
            public void onItemSelected(DialogHandle dialog, int position) {
                vipFaceDialog.dismiss();
            }
        });
        vipFaceDialog.show();
    }

    /**
     * Pass-through to the presenter, with no activity check.
     */
    public void startLive(){
        presenter.startLive();
    }

    /**
     * Toggles whichever mic settings dialog is showing. The front one is checked first, so if both
     * are showing only the front one toggles.
     */
    public void toggleMicSettings() {
        if (micSettingsFront != null && micSettingsFront.isShowing()) {
            micSettingsFront.toggle();
        }else if (micSettingsBack != null && micSettingsBack.isShowing()) {
            micSettingsBack.toggle();
        }
    }

    /**
     * Dismisses only while showing but always clears the field.
     */
    public void dismissReconnectCancel(){
        if (reconnectCancelDialog != null && reconnectCancelDialog.isShowing()) {
            reconnectCancelDialog.dismiss();
        }
        reconnectCancelDialog = null;
    }

    public void dismissEnterRoom(){
        if (enterRoomDialog != null && enterRoomDialog.isShowing()) {
            enterRoomDialog.dismiss();
        }
        enterRoomDialog = null;
    }

    /**
     * Clears both exit confirms, the room one and the mic one, each dismissed only while showing.
     */
    public void dismissExitDialogs(){
        if (exitKRoomDialog != null && exitKRoomDialog.isShowing()) {
            exitKRoomDialog.dismiss();
        }
        exitKRoomDialog = null;
        if (exitMicDialog != null && exitMicDialog.isShowing()) {
            exitMicDialog.dismiss();
        }
        exitMicDialog = null;
    }

    public void dismissAnchorDialog(){
        if (anchorDialog != null) {
            anchorDialog.dismiss();
            anchorDialog = null;
        }
    }

    public void dismissFinishLive(){
        if (finishLiveDialog != null) {
            finishLiveDialog.dismiss();
            finishLiveDialog = null;
        }
    }

    public void dismissBeautyPopup(){
        if (pkGiftPopup != null) {
            pkGiftPopup.dismiss();
            pkGiftPopup = null;
        }
    }

    public void dismissMicTipPopup(){
        if (micTipPopup != null) {
            micTipPopup.dismiss();
            micTipPopup = null;
        }
    }

    public void dismissRoomSettingPopup(){
        if (roomSettingPopup != null) {
            roomSettingPopup.dismiss();
            roomSettingPopup = null;
        }
    }

    public void dismissSharePopup(){
        if (sharePopup != null) {
            sharePopup.dismiss();
            sharePopup = null;
        }
    }

    public void dismissMicList(){
        if (micListDialog != null) {
            micListDialog.dismiss();
            micListDialog = null;
        }
    }

    public void dismissInviteDialog(){
        if (inviteDialog != null) {
            inviteDialog.dismiss();
            inviteDialog = null;
        }
    }

    /**
     * reset runs after dismiss so the live-end panel clears its data before the reference is
     * dropped.
     */
    public void dismissGiftPanel(){
        if (giftPanel != null) {
            giftPanel.dismiss();
            giftPanel.reset();
            giftPanel = null;
        }
    }

    public void dismissTipDialog(){
        if (tipDialog != null) {
            tipDialog.dismiss();
        }
        tipDialog = null;
    }

    public void dismissConfirmDialog(){
        if (confirmDialog != null) {
            confirmDialog.dismiss();
        }
        confirmDialog = null;
    }

    public void dismissDanmuMoney() {
        if (danmuMoneyDialog != null) {
            danmuMoneyDialog.dismiss();
            danmuMoneyDialog = null;
        }
    }

    /**
     * If the target is locked, the unlock confirm is shown. An owner may not lock a manager, VIP
     * or muted user. A manager also may not lock the owner or another manager. Any other caller
     * role shows nothing. Example: a manager (400) opening an owner's (500) menu gets the
     * manager_cant_lock_owner notice with only the acknowledge button.
     */
    private void showLockGuestDialog(Activity activity){
        if (isLocked) {
            showUnlockDialog(activity, targetUid);
        }else {
            if (myRole == Role_Owner) {
                if (isManager) {
                    showRoleDialog(activity,ResourceManager.getInstance().getString(R.string.cant_lock_manager), false);
                }else {
                    if (isVip) {
                        showRoleDialog(activity,ResourceManager.getInstance().getString(R.string.cant_lock_vip), false);
                    }else {
                        if (isMuted) {
                            showRoleDialog(activity,ResourceManager.getInstance().getString(R.string.user_has_muted_cant_to_locked), false);
                        }else {
                            // The only lock case with a confirm button; its confirm handler in
                            // buildRoleDialog sets targetUid to Role_Lock.
                            showRoleDialog(activity, ResourceManager.getInstance().getString(R.string.lock_guest_sure), true);
                        }
                    }
                }
            }else if (myRole == Role_Manager) {
                if (isOwner) {
                    showRoleDialog(activity,ResourceManager.getInstance().getString(R.string.manager_cant_lock_owner), false);
                }else {
                    if (isManager) {
                        showRoleDialog(activity,ResourceManager.getInstance().getString(R.string.manager_cant_lock_manager), false);
                    }else {
                        if (isVip) {
                            showRoleDialog(activity,ResourceManager.getInstance().getString(R.string.manager_cant_lock_vip), false);
                        }else {
                            if (isMuted) {
                                showRoleDialog(activity,ResourceManager.getInstance().getString(R.string.user_has_muted_cant_to_locked), false);
                            }else {
                                showRoleDialog(activity,ResourceManager.getInstance().getString(R.string.lock_guest_sure), true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Fills menuItems for the target and sets the role flags the click handlers read. Item types
     * are 1 manager, 2 VIP, 3 mute, 4 lock and 5 anchor, and buildMenuDialog switches on them.
     * Example: an owner in a non-radio room opening a VIP's menu gets set-to-manager, cancel-VIP,
     * ban, lock, an anchor item when the live type is 5, then cancel.
     */
    private void buildUserMenu(KRoomUserInfo targetUser) {
        // isOwner is read only by showLockGuestDialog's manager branch, to stop a manager locking
        // the owner.
        if (targetUser.getRole() == Role_Owner) {
            isOwner = true;
        }else {
            isOwner = false;
        }
        isManager = targetUser.getRole() == Role_Manager;
        isVip = targetUser.getRole() == Role_VIP;
        KRoom room = KRoomHandler.getInstance().getRoom();
        // Manager and VIP items appear only for the owner outside radio rooms. room must be
        // non-null here because isRadio() is called on it.
        if (myRole == Role_Owner && !room.isRadio()) {
            if (targetUser.getRole() == Role_Manager) {
                isManager = true;
                menuItems.add(new ActionMenu.ActionMenuItem(ResourceManager.getInstance().getString(R.string.cancel_manager), false, 0,1));
            }else {
                isManager = false;
                menuItems.add(new ActionMenu.ActionMenuItem(ResourceManager.getInstance().getString(R.string.set_to_manager), false, 0,1));
            }
            if (targetUser.getRole() == Role_VIP) {
                isVip = true;
                menuItems.add(new ActionMenu.ActionMenuItem(ResourceManager.getInstance().getString(R.string.cancel_vip), false, 0,2));
            }else {
                isVip = false;
                menuItems.add(new ActionMenu.ActionMenuItem(ResourceManager.getInstance().getString(R.string.set_to_vip), false, 0,2));
            }
        }
        // Mute and lock items appear for every caller, so the refusals for these cases happen
        // later in muteUser and showLockGuestDialog rather than here.
        if (targetUser.getRole() == Role_silence) {
            isMuted = true;
            menuItems.add(new ActionMenu.ActionMenuItem(ResourceManager.getInstance().getString(R.string.cancel_ban_to_post), false, 0,3));
        }else {
            isMuted = false;
            menuItems.add(new ActionMenu.ActionMenuItem(ResourceManager.getInstance().getString(R.string.ban_to_post), false, 0,3));
        }
        if (targetUser.getRole() == Role_Lock) {
            menuItems.add(new ActionMenu.ActionMenuItem(ResourceManager.getInstance().getString(R.string.cancel_lock), false, 0,4));
            isLocked = true;
        }else {
            menuItems.add(new ActionMenu.ActionMenuItem(ResourceManager.getInstance().getString(R.string.lock), false, 0,4));
            isLocked = false;
        }
        // The anchor item needs both an owner caller and native room info reporting live type 5.
        // The item carries the target user so switchAnchor gets it back from getData.
        if (myRole == Role_Owner && KRoomJNI.fetchKRoomInfo().getPropers().getLive_type() == 5) {
            if (targetUser.getPropers().getRoom_anchor() == 1) {
                menuItems.add(new ActionMenu.ActionMenuItem(ResourceManager.getInstance().getString(R.string.cancel_anchor), false, 0, 5,targetUser));
                isAnchor = true;
            }else {
                menuItems.add(new ActionMenu.ActionMenuItem(ResourceManager.getInstance().getString(R.string.set_to_anchor), false, 0, 5, targetUser));
                isAnchor = false;
            }
        }
        menuItems.add(new ActionMenu.ActionMenuItem(ResourceManager.getInstance().getString(R.string.cancel), false, -1));
    }

    /**
     * Takes the anchor role away (0) when isAnchor was set by the last buildUserMenu, otherwise
     * grants it (1), for the user stored on the menu item.
     */
    private void switchAnchor(KRoomUserInfo targetUser) {
        if (isAnchor) {
            KRoomJNI.updateAnchor(0, targetUser);
        }else {
            KRoomJNI.updateAnchor(1, targetUser);
        }
    }

    /**
     * The buttons are set once, but the message is replaced on every call. Leave cancels the
     * dialog, then asks the presenter to exit.
     */
    private ConfirmDialog buildExitKRoomDialog(String hint) {
        if (exitKRoomDialog == null && getCurrentActivity() != null) {
            exitKRoomDialog = new ConfirmDialog(getCurrentActivity());
            exitKRoomDialog.setGravity(Gravity.CENTER);
            exitKRoomDialog.setPositiveButton(ResourceManager.getInstance().getString(R.string.kroom_exit), new ItemSelectListener() {
                @Override
                public void onItemSelected(DialogHandle dialog, int position) {
                    dialog.cancel();
                    presenter.exitRoom();
                }
            });
            exitKRoomDialog.setNegativeButton(ResourceManager.getInstance().getString(R.string.cancel), new ItemSelectListener() {
                @Override
                public void onItemSelected(DialogHandle dialog, int position) {
                    dialog.cancel();
                }
            });
        }
        exitKRoomDialog.setMessage(hint);
        return exitKRoomDialog;
    }

    /**
     * Can't be cancelled by back or an outside touch, so its button is the only way out, and that
     * button always leads to exitRoom. The message is replaced on every call.
     */
    private ConfirmDialog buildRoomErrorDialog(String hint) {
        if (tipDialog == null && getCurrentActivity() != null) {
            tipDialog = new ConfirmDialog(getCurrentActivity());
            tipDialog.setGravity(Gravity.CENTER);
            tipDialog.hideButtons();
            tipDialog.setCancelable(false);
            tipDialog.setCanceledOnTouchOutside(false);
            tipDialog.setPositiveButton(ResourceManager.getInstance().getString(R.string.i_know), new ItemSelectListener() {
                @Override
                public void onItemSelected(DialogHandle dialog, int position) {
                    dialog.cancel();
                    presenter.exitRoom();
                }
            });
        }
        tipDialog.setMessage(hint);
        return tipDialog;
    }

    /**
     * Non-cancelable in the same way, and its only button asks the presenter to rejoin the room.
     * The message is replaced on every call.
     */
    private ConfirmDialog buildConfirmDialog(String msg) {
        if (confirmDialog == null && getCurrentActivity() != null) {
            confirmDialog = new ConfirmDialog(getCurrentActivity());
            confirmDialog.setGravity(Gravity.CENTER);
            confirmDialog.setCancelable(false);
            confirmDialog.setCanceledOnTouchOutside(false);
            confirmDialog.hideButtons();
            confirmDialog.setPositiveButton(ResourceManager.getInstance().getString(R.string.confirm), new ItemSelectListener() {
                @Override
                public void onItemSelected(DialogHandle dialog, int position) {
                    dialog.cancel();
                    presenter.rejoinRoom();
                }
            });
        }
        confirmDialog.setMessage(msg);
        return confirmDialog;
    }

    /**
     * Updates the message even while the dialog is showing; show is called only when it is hidden,
     * so repeat errors replace the text in place.
     */
    public void showRoomErrorDialog(String hint) {
        if (isActivityInvalid()) {
            return;
        }
        tipDialog = buildRoomErrorDialog(hint);
        if (!tipDialog.isShowing()) {
            tipDialog.show();
        }
    }

    /**
     * Reused with a fixed title; the message is replaced on every call and the dialog is shown
     * again.
     */
    public void showAlertDialog(String msg){
        if (isActivityInvalid()) {
            return;
        }
        if (alertDialog == null && getCurrentActivity() != null) {
            alertDialog = new ConfirmDialog(getCurrentActivity());
            alertDialog.setGravity(Gravity.CENTER);
            alertDialog.setTitle(ResourceManager.getInstance().getString(R.string.tip));
            alertDialog.hideButtons();
            alertDialog.setPositiveButton(ResourceManager.getInstance().getString(R.string.i_know),
                    new ItemSelectListener() {
                        @Override
                        public void onItemSelected(DialogHandle dialog, int position) {
                            dialog.cancel();
                        }
                    });
        }
        alertDialog.setMessage(msg);
        alertDialog.show();
    }

    /**
     * True shows the leave-mic confirm, false the leave-room confirm. Both buttons lead to
     * presenter.exitRoom.
     */
    public void showExitDialog(boolean isExitMic) {
        if (isActivityInvalid()) {
            return;
        }
        if (isExitMic) {
            exitMicDialog = getExitMicDialog();
            exitMicDialog.show();
        }else {
            exitKRoomDialog = buildExitKRoomDialog(ResourceManager.getInstance().getString(R.string.exit_kroom_tip));
            exitKRoomDialog.show();
        }
    }

    /**
     * Dismisses only while showing but always clears the field, so showEffectDialog rebuilds the
     * dialog with the listener passed next time.
     */
    public void dismissEffectDialog(){
        if (effectDialog != null && effectDialog.isShowing()) {
            effectDialog.dismiss();
        }
        effectDialog = null;
    }

    /**
     * hintId is a string resource id. The message changes only when the dialog is hidden, so a
     * second call while it is showing keeps the first text.
     */
    public void showCancelDialog(int hintId) {
        if (isActivityInvalid()) {
            return;
        }
        cancelDialog = getCancelDialog();
        if (!cancelDialog.isShowing()) {
            cancelDialog.setMessage(ResourceManager.getInstance().getString(hintId));
            cancelDialog.show();
        }
    }

    /**
     * Must be called before any button that reaches the presenter is pressed. It also feeds
     * getCurrentActivity, which asks the presenter first.
     */
    public void setPresenter(KRoomPresenter presenter) {
        this.presenter = presenter;
    }

    /**
     * Only the sound effect panel receives levels; the separate effectDialog is not affected.
     */
    public void setEffectLevel(int levels){
        if (soundEffectPanel != null) {
            soundEffectPanel.applyEffect(levels);
        }
    }

    /**
     * Forwards the user to the presenter's kickUser. Both the seat popup's first item and the host
     * menu's card item go through here.
     */
    public void kickUser(KRoomUserInfo mUser) {
        if (isActivityInvalid()) {
            return;
        }
        presenter.kickUser(mUser);
    }

    /**
     * The message is formatted with newRoom only when the dialog is first built. A later call with
     * another room keeps the earlier text until dismissEnterRoom clears the field. OK cancels,
     * then asks the presenter to enter the new room.
     */
    private ConfirmDialog buildEnterRoomDialog(String newRoom) {
        if (enterRoomDialog == null && getCurrentActivity() != null) {
            enterRoomDialog = new ConfirmDialog(getCurrentActivity());
            enterRoomDialog.setGravity(Gravity.CENTER);
            enterRoomDialog.setCancelable(false);
            enterRoomDialog.setCanceledOnTouchOutside(false);
            enterRoomDialog.setMessage(String.format(Locale.US, ResourceManager.getInstance().getString(R.string.confirm_enter_new_room), newRoom));
            enterRoomDialog.setPositiveButton(ResourceManager.getInstance().getString(R.string.ok), new ItemSelectListener() {
                @Override
                public void onItemSelected(DialogHandle dialog, int position) {
                    dialog.cancel();
                    presenter.enterNewRoom();
                }
            });
            enterRoomDialog.setNegativeButton(ResourceManager.getInstance().getString(R.string.cancel), new ItemSelectListener() {
                @Override
                public void onItemSelected(DialogHandle dialog, int position) {
                    dialog.cancel();
                }
            });
        }
        return enterRoomDialog;
    }

    /**
     * Builds the share dialog and helper on first use. It returns null when no activity is
     * available, and the live-end and share card dialogs are built with that value.
     */
    public ShareItem.IShareCallback getShareCallback() {
        if (shareHelper == null) {
            createInviteDialog();
        }
        return shareHelper;
    }

    public void resume() {
        presenter.resume();
    }

    /**
     * Records the target uid and the caller's role, reuses or creates menuItems, and only then
     * builds the items and the dialog, because buildUserMenu writes into menuItems and the click
     * handler reads targetUid.
     */
    public void showUserMenu(Activity activity, KRoomUserInfo targetUser, int role) {
        if (isActivityInvalid()) {
            return;
        }
        targetUid = targetUser.getUid();
        myRole = role;
        if (menuItems == null) {
            menuItems = new ArrayList<>();
        }else {
            menuItems.clear();
        }
        buildUserMenu(targetUser);
        buildMenuDialog(activity);
        menuDialog.show();
    }

    public void showConfirmDialog(String msg) {
        if (isActivityInvalid()) {
            return;
        }
        // Updates the message even while showing, and shows the dialog only when it is hidden.
        confirmDialog = buildConfirmDialog(msg);
        if (!confirmDialog.isShowing()) {
            confirmDialog.show();
        }
    }

    /**
     * The cancel button is set once, but the message and OK handler are set on every call, so the
     * captured isMulti always matches this call. OK asks for live mode 1 when isMulti is true and
     * 0 when it is false.
     */
    public void showModeSwitchDialog(final boolean isMulti) {
        if (isActivityInvalid()) {
            return;
        }
        if (liveModeDialog == null && getCurrentActivity() != null) {
            liveModeDialog = new ConfirmDialog(getCurrentActivity());
            liveModeDialog.setGravity(Gravity.CENTER);
            liveModeDialog.setNegativeButton(ResourceManager.getInstance().getString(R.string.cancel), new ItemSelectListener() {
                @Override
                public void onItemSelected(DialogHandle dialog, int position) {
                    dialog.dismiss();
                }
            });
        }
        if (isMulti) {
            liveModeDialog.setMessage(ResourceManager.getInstance().getString(R.string.sure_change_multi));
        }else {
            liveModeDialog.setMessage(ResourceManager.getInstance().getString(R.string.sure_change_single));
        }
        liveModeDialog.setPositiveButton(ResourceManager.getInstance().getString(R.string.ok), new ItemSelectListener() {
            @Override
            public void onItemSelected(DialogHandle dialog, int position) {
                dialog.dismiss();
                if (isMulti) {
                    KRoomJNI.changeLiveMode(1);
                }else {
                    KRoomJNI.changeLiveMode(0);
                }
            }
        });
        liveModeDialog.show();
    }

    public Dialog getGiftPanel() {
        return giftPanel;
    }

    /**
     * Builds the requested dialog on first use and shows it. Front and back are separate
     * instances, built with modes 0 and 1.
     */
    public void showMicSettings(boolean isFront) {
        if (isActivityInvalid()) {
            return;
        }
        if (isFront) {
            if (micSettingsFront == null) {
                createMicSettings(isFront);
            }
            micSettingsFront.show();
        }else {
            if (micSettingsBack == null) {
                createMicSettings(isFront);
            }
            micSettingsBack.show();
        }
    }

    /**
     * Builds the link-mic dialog if needed and passes the waiting flag on; whether the dialog
     * shows is left to setWaiting.
     */
    public void setWaitingState(boolean visible) {
        if (isActivityInvalid()) {
            return;
        }

        if (waitingDialog == null && getCurrentActivity() != null) {
            waitingDialog = new MicLinkDialog(getCurrentActivity());
        }
        waitingDialog.setWaiting(visible);
    }

    /**
     * Reaches only the sound effect panel, and only once it has been built. updateVipState uses
     * this to follow VIP changes.
     */
    public void setSoundEffectEnabled(boolean enabled){
        if (soundEffectPanel != null) {
            soundEffectPanel.setEffectEnabled(enabled);
        }
    }

    public void dismissWaiting() {
        if (waitingDialog != null) {
            waitingDialog.dismiss();
            waitingDialog = null;
        }
    }

    /**
     * The dialog is reused, but its button handler is set again each call to capture showTip.
     * Acknowledging always stops the Agora channel, and also finishes the live only when showTip
     * was true.
     */
    public void showPleaseReconnect(final boolean showTip) {
        if (isActivityInvalid()) {
            return;
        }
        if (pleaseReconnectDialog == null && getCurrentActivity() != null) {
            pleaseReconnectDialog = new ConfirmDialog(getCurrentActivity());
            pleaseReconnectDialog.setGravity(Gravity.CENTER);
            pleaseReconnectDialog.hideButtons();
            pleaseReconnectDialog.setCancelable(false);
            pleaseReconnectDialog.setCanceledOnTouchOutside(false);
            pleaseReconnectDialog.setMessage(ResourceManager.getInstance().getString(R.string.please_reconnect));
        }
        pleaseReconnectDialog.setPositiveButton(ResourceManager.getInstance().getString(R.string.i_know),
                new ItemSelectListener() {
                    @Override
                    public void onItemSelected(DialogHandle dialog, int position) {
                        dialog.cancel();
                        AgoraImpl.getInstance().stopChannel();
                        if (showTip) {
                            KRoomJNI.finishLive();
                        }
                    }
                });
        pleaseReconnectDialog.show();
    }

    public void dismissUserSelect(){
        if (userSelectDialog != null) {
            userSelectDialog.dismiss();
            userSelectDialog = null;
        }
    }

    /**
     * Builds the filter dialog once, but sets the effect type on every call, so applyFaceFilter
     * and getFilterDelegate always work in the type they were given.
     */
    private void ensureFilterDialog(int faceType) {
        if (filterDialog == null && getCurrentActivity() != null) {
            filterDialog = new FaceEffectDialog(getCurrentActivity());
        }
        filterDialog.setEffectType(faceType);
    }

    public void dismissRoleDialog(){
        if (mRoleDialog1 != null) {
            mRoleDialog1.dismiss();
        }
        mRoleDialog1 = null;
    }

    /**
     * First call creates the menu with a click listener that dispatches on item type and then
     * dismisses the menu. Later calls only swap in the refilled items, so the listener keeps the
     * activity from the first build for the lock dialogs.
     */
    private BaseDialog2 buildMenuDialog(final Activity activity) {
        if (menuDialog == null) {
            menuDialog = ActionMenu.create(activity, menuItems, new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    ActionMenu.ActionMenuItem mItem = menuItems.get(position);
                    switch (mItem.getType()) {
                        case 1:
                            setManager();
                            break;
                        case 2:
                            setVip();
                            break;
                        case 3:
                            muteUser();
                            break;
                        case 4:
                            showLockGuestDialog(activity);
                            break;
                        case 5:
                            switchAnchor((KRoomUserInfo) mItem.getData());
                            break;
                        default:
                            break;
                    }
                    menuDialog.dismiss();
                }
            });
        } else {
            ActionMenu.update(menuItems,menuDialog);
        }
        return menuDialog;
    }

    public void dismissPleaseReconnect() {
        if (pleaseReconnectDialog != null) {
            pleaseReconnectDialog.dismiss();
            pleaseReconnectDialog = null;
        }
    }

    /**
     * Prefers the presenter's activity and falls back to ActivityNavigator's top activity when the
     * presenter is missing or returns null. The result can still be null. Every dialog constructor
     * here takes its context from this method.
     */
    public Activity getCurrentActivity(){
        Activity result = null;
        if (presenter != null) {
            result = presenter.getActivity();
        }
        if (result == null){
            Log.i("TEST","presenter getCurrActivity is null");
            result = ActivityNavigator.getTopActivity();
        }
        Log.i("TEST","presenter activity is null --> " + (result == null));
        return result;
    }

    /**
     * Passes the text from the password dialog to the presenter as a message, then closes and
     * clears the guest menu.
     */
    @Override
    public void onPasswordEntered(String msg) {
        presenter.sendMessage(msg);
        dismissGuestMenu();
    }

    /**
     * Builds the requested dialog only if missing, with this manager as its listener. It does not
     * show it.
     */
    public void createMicSettings(boolean isFront){
        if (isFront) {
            if (micSettingsFront == null) {
                micSettingsFront = new MicSettingsDialog(getCurrentActivity(),0,this);
            }
        }else {
            if (micSettingsBack == null) {
                micSettingsBack = new MicSettingsDialog(getCurrentActivity(),1,this);
            }
        }
    }

    /**
     * True clears the radio seat popup, false clears both side panels of the normal room.
     * dismissAll calls it both ways.
     */
    public void dismissPopups(boolean isRadio){
        if (isRadio) {
            if (micPopup != null) {
                micPopup.dismiss();
                micPopup = null;
            }
        }else {
            if (leftPanel != null) {
                leftPanel.dismiss();
                leftPanel = null;
            }
            if (rightPanel != null) {
                rightPanel.dismiss();
                rightPanel = null;
            }
        }
    }

    /**
     * Needs the filter dialog to exist, for example after applyFaceFilter or getFilterDelegate; it
     * has no null check.
     */
    public int getFilterValue() {
        return filterDialog.getEffectType();
    }

    /**
     * Stores the listener before the activity check, so showPopupAt can retry later even if this
     * call builds nothing. Radio rooms get one popup; other rooms get a left and a right panel
     * sharing the same listener and seat flag.
     */
    public void createPopups(CardMuteListener listener,boolean isRadio,boolean isSeat){
        seatCallback = listener;
        Activity activity = getCurrentActivity();
        if (activity == null){
            return;
        }
        if (isRadio) {
            micPopup = new RadioMorePopup(activity);
            micPopup.setActionListener(listener);
        }else {
            leftPanel = new LeftPanelPopup(activity,isSeat);
            leftPanel.setListener(listener);
            rightPanel = new RightPanelPopup(activity,isSeat);
            rightPanel.setListener(listener);
        }
    }

    /**
     * Reused, but the button is set on each call. isQuit true gives a confirm button that exits
     * the room, false an acknowledge button that only cancels. Back and outside touches never
     * close the dialog.
     */
    private ConfirmDialog buildGenericDialog(String msg, boolean isQuit) {
        if (genericDialog == null && getCurrentActivity() != null) {
            genericDialog = new ConfirmDialog(getCurrentActivity());
            genericDialog.setGravity(Gravity.CENTER);
            genericDialog.hideButtons();
            genericDialog.setCancelable(false);
            genericDialog.setCanceledOnTouchOutside(false);
        }
        if (isQuit) {
            genericDialog.setPositiveButton(ResourceManager.getInstance().getString(R.string.confirm),
                    new ItemSelectListener() {
                        @Override
                        public void onItemSelected(DialogHandle dialog, int position) {
                            dialog.cancel();
                            presenter.exitRoom();
                        }
                    });
        }else {
            genericDialog.setPositiveButton(ResourceManager.getInstance().getString(R.string.i_know),
                    new ItemSelectListener() {
                        @Override
                        public void onItemSelected(DialogHandle dialog, int position) {
                            dialog.cancel();
                        }
                    });
        }
        genericDialog.setMessage(msg);
        return genericDialog;
    }

    /**
     * Radio rooms show one popup at the bottom; other rooms show the left or right panel,
     * rebuilding it from seatCallback if it was cleared. Panels align to the start edge, or to the
     * end edge when ApiConfig.isGosingChannel() is true. Example: isRight in that channel gives
     * END|BOTTOM at x, y.
     */
    public void showPopupAt(View anchorView, boolean isRight, boolean isRadio, boolean isSeat, int x, int y) {
        if (isActivityInvalid()) {
            return;
        }
        if (isRadio) {
            if (micPopup == null) {
                createPopups(seatCallback,isRadio, isSeat);
            }
            if (micPopup != null) {
                micPopup.updateMenuMode(isRight);
                micPopup.showAtLocation(anchorView, Gravity.BOTTOM, x, y);
            }
        }else {
            int defaultGravity = Gravity.START;
            if (ApiConfig.isGosingChannel()) {
                defaultGravity = Gravity.END;
            }
            if (isRight) {
                if (rightPanel == null) {
                    createPopups(seatCallback,isRadio, isSeat);
                }
                // A panel already showing is left in place instead of being shown again.
                if (rightPanel != null && !rightPanel.isShowing()) {
                    rightPanel.showAtLocation(anchorView, defaultGravity | Gravity.BOTTOM, x, y);
                }
            }else {
                if (leftPanel == null) {
                    createPopups(seatCallback,isRadio, isSeat);
                }
                if (leftPanel != null && !leftPanel.isShowing()) {
                    leftPanel.showAtLocation(anchorView, defaultGravity | Gravity.BOTTOM, x, y);
                }
            }
        }
    }

    /**
     * Null while there is no presenter; otherwise the presenter's current mic item.
     */
    public KMicItem getMicItem() {
        if (presenter == null) {
            return null;
        }
        return presenter.getCurrentMicItem();
    }

    public void showEnterRoomDialog(String newRoom) {
        if (isActivityInvalid()) {
            return;
        }
        // Shown only when hidden, so repeat calls leave one dialog on screen.
        enterRoomDialog = buildEnterRoomDialog(newRoom);
        if (!enterRoomDialog.isShowing()) {
            enterRoomDialog.show();
        }
    }

    /**
     * clear false hides the panel but keeps the instance with its values for the next
     * showSoundEffectPanel; true also drops it, as dismissAll does.
     */
    public void dismissSoundEffectPanel(boolean clear){
        if (soundEffectPanel != null && soundEffectPanel.isShowing()) {
            soundEffectPanel.dismiss();
        }
        if (clear) {
            soundEffectPanel = null;
        }
    }

    /**
     * Builds the share dialog if needed and shows it centred along the bottom of anchorView.
     */
    public void showInvitePopup(View anchorView) {
        if (isActivityInvalid()) {
            return;
        }
        if (inviteShareDialog == null) {
            createInviteDialog();
        }
        inviteShareDialog.showAtLocation(anchorView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    /**
     * The reconnect button is set once. The message and the exit button's text and handler are
     * replaced each call. The window type is changed before the dialog is shown, and back and
     * outside touches cannot close it.
     */
    private ConfirmDialog buildReconnectDialog(String msg, String disconnectMsg) {
        if (reconnectDialog == null && getCurrentActivity() != null) {
            reconnectDialog = new ConfirmDialog(getCurrentActivity());
            reconnectDialog.setGravity(Gravity.CENTER);
            reconnectDialog.getWindow().setType(99);
            reconnectDialog.setCancelable(false);
            reconnectDialog.setCanceledOnTouchOutside(false);
            reconnectDialog.setPositiveButton(ResourceManager.getInstance().getString(R.string.kroom_reconnect),
                    new ItemSelectListener() {
                        @Override
                        public void onItemSelected(DialogHandle dialog, int position) {
                            dialog.cancel();
                            presenter.reconnect();
                        }
                    });
        }
        reconnectDialog.setMessage(msg);
        reconnectDialog.setNegativeButton(disconnectMsg, new ItemSelectListener() {
            @Override
            public void onItemSelected(DialogHandle dialog, int position) {
                dialog.cancel();
                presenter.exitRoom();
            }
        });
        return reconnectDialog;
    }

    /**
     * Builds the popup on first use; showReward both fills in and shows the value.
     */
    public void showVolumePopup(int value) {
        if (volumePopup == null && getCurrentActivity() != null) {
            volumePopup = new OpenBoxDialog(getCurrentActivity());
        }
        volumePopup.showReward(value);
    }

    /**
     * Passes the seat state only to a popup that is showing. In normal rooms only the left panel
     * takes it.
     */
    public void updatePopupState(boolean isOpen, boolean isRadio) {
        if (isRadio) {
            if (micPopup != null && micPopup.isShowing()) {
                micPopup.updateSeatState(isOpen);
            }
        }else {
            if (leftPanel != null && leftPanel.isShowing()) {
                leftPanel.updateSeatState(isOpen);
            }
        }
    }

    public void showGenericDialog(String msg, boolean isQuit) {
        if (isActivityInvalid()) {
            return;
        }
        // The build replaces the button for this call's isQuit, and the dialog is shown only when
        // hidden.
        genericDialog = buildGenericDialog(msg, isQuit);
        if (!genericDialog.isShowing()) {
            genericDialog.show();
        }
    }

    /**
     * Does nothing unless the presenter's checkPermission(1) passes. The built dialog is shown
     * only when it is hidden.
     */
    public void showReconnectDialog(String msg, String disconnectMsg) {
        if (isActivityInvalid()) {
            return;
        }
        if (!presenter.checkPermission(1)) {
            return;
        }
        reconnectDialog = buildReconnectDialog(msg, disconnectMsg);
        if (!reconnectDialog.isShowing()) {
            reconnectDialog.show();
        }
    }

    /**
     * Always builds a new dialog and replaces the field, so each call starts with fresh buttons.
     * The confirm variant sets targetUid to Role_Lock when the network is up, and shows a toast
     * when it is not. The notice variant only closes. Neither can be closed by back or an outside
     * touch.
     */
    private ConfirmDialog buildRoleDialog(Activity activity, String msg, final boolean isConfirm) {
        mRoleDialog1 = new ConfirmDialog(activity);
        mRoleDialog1.setGravity(Gravity.CENTER);
        if (isConfirm) {
            mRoleDialog1.setNegativeButton(ResourceManager.getInstance().getString(R.string.cancel), new ItemSelectListener() {
                @Override
                public void onItemSelected(DialogHandle dialog, int position) {
                    dialog.cancel();
                }
            });
        }else {
            mRoleDialog1.hideButtons();
        }
        mRoleDialog1.setCancelable(false);
        mRoleDialog1.setCanceledOnTouchOutside(false);
        mRoleDialog1.setPositiveButton(ResourceManager.getInstance().getString(isConfirm ? R.string.confirm : R.string.i_know), new ItemSelectListener() {
            @Override
            public void onItemSelected(DialogHandle dialog, int position) {
                if (isConfirm) {
                    if (NetworkMonitor.isNetworkConnected()) {
                        KRoomJNI.setRole(targetUid, Role_Lock);
                    }else {
                        ToastUtils.showResText(HSingApplication.getInstance(), R.string.net_is_invalid_tip);
                    }
                }
                dialog.cancel();
            }
        });
        mRoleDialog1.setMessage(msg);
        return mRoleDialog1;
    }

    public void showRoleDialog(Activity activity, String msg, boolean isConfirm) {
        if (isActivityInvalid()) {
            return;
        }
        // Shown only when hidden; since buildRoleDialog always makes a new dialog, each call shows
        // a new one.
        mRoleDialog1 = buildRoleDialog(activity, msg, isConfirm);
        if (!mRoleDialog1.isShowing()) {
            mRoleDialog1.show();
        }
    }

    public void showUnlockDialog(Activity activity, int uid) {
        if (isActivityInvalid()) {
            return;
        }
        // Shown only when hidden, so a second request while the confirm is open only rebinds its
        // uid.
        unlockDialog = buildUnlockDialog(activity, uid);
        if (!unlockDialog.isShowing()) {
            unlockDialog.show();
        }
    }

    /**
     * Sets the song and time but does not show the picker; the caller shows the returned dialog.
     * Null comes back when the activity is invalid.
     */
    public SaveSongDialog showSongPicker(DialogInterface.OnDismissListener listener, Song song, long time) {
        if (isActivityInvalid()) {
            return null;
        }
        if (songPickDialog == null) {
            songPickDialog = new SaveSongDialog(getCurrentActivity(), listener);
        }
        songPickDialog.setSong(song, time);
        return songPickDialog;
    }

    /**
     * Buttons and message are set once, but the confirm handler is bound again each call so it
     * captures this uid. Confirm sets the user back to role 10.
     */
    private ConfirmDialog buildUnlockDialog(Activity activity, final int uid) {
        if (unlockDialog == null) {
            unlockDialog = new ConfirmDialog(activity);
            unlockDialog.setGravity(Gravity.CENTER);
            unlockDialog.setCancelable(false);
            unlockDialog.setCanceledOnTouchOutside(false);
            unlockDialog.setNegativeButton(ResourceManager.getInstance().getString(R.string.cancel), new ItemSelectListener() {
                @Override
                public void onItemSelected(DialogHandle dialog, int position) {
                    dialog.cancel();
                }
            });
            unlockDialog.setMessage(ResourceManager.getInstance().getString(R.string.kroom_set_who_to_unlock_tip));
        }
        unlockDialog.setPositiveButton(ResourceManager.getInstance().getString(R.string.confirm), new ItemSelectListener() {
            @Override
            public void onItemSelected(DialogHandle dialog, int position) {
                dialog.cancel();
                KRoomJNI.setRole(uid, 10);
            }
        });
        return unlockDialog;
    }

    /**
     * Builds the dialog with listener on first use only; a later call with a different listener
     * keeps the first until dismissEffectDialog clears the field.
     */
    public void showEffectDialog(EffectListener listener) {
        if (isActivityInvalid()) {
            return;
        }
        if (effectDialog == null) {
            createEffectDialog(listener);
        }
        if (effectDialog != null && !effectDialog.isShowing()) {
            effectDialog.show();
        }
    }

    /**
     * The two values and position are applied only when the panel is first created. A panel kept
     * by dismissSoundEffectPanel(false) keeps its earlier values and listeners when shown again.
     */
    public void showSoundEffectPanel(EffectListener listener, SoundEffectView.SoundEffectListener selectListener, float firstValue, float secondValue, int position) {
        if (isActivityInvalid()) {
            return;
        }
        if (soundEffectPanel == null) {
            createSoundEffectPanel(listener, selectListener);
            soundEffectPanel.setEffectValues(firstValue, secondValue, position);
        }
        if (soundEffectPanel != null && !soundEffectPanel.isShowing()) {
            soundEffectPanel.show();
        }
    }

    private void createEffectDialog(EffectListener listener) {
        if (getCurrentActivity() != null) {
            effectDialog = new SoundEffectDialog2(getCurrentActivity());
            effectDialog.setListener(listener);
        }
    }

    /**
     * Reuses the popup and shows it centred on anchorView.
     */
    public void showGiftPopup(View anchorView) {
        if (isActivityInvalid()) {
            return;
        }
        if (giftPopup == null && getCurrentActivity() != null) {
            giftPopup = new RoomNoticeDialog(getCurrentActivity());
        }
        giftPopup.showAtLocation(anchorView, Gravity.CENTER, 0, 0);
    }

    private void createSoundEffectPanel(EffectListener listener, SoundEffectView.SoundEffectListener selectListener) {
        if (getCurrentActivity() != null) {
            soundEffectPanel = new SoundEffectDialog2(getCurrentActivity(), 1, selectListener);
            soundEffectPanel.setListener(listener);
        }
    }

    /**
     * Shows the dialog first and then passes in the list, so reopening it displays the latest
     * users.
     */
    public void showUserList(ArrayList<KRoomUserInfo> list) {
        if (isActivityInvalid()) {
            return;
        }
        if (userListDialog == null && getCurrentActivity() != null) {
            userListDialog = new SearchAnchorDialog(getCurrentActivity());
        }
        userListDialog.show();
        userListDialog.setUsers(list);
    }

    /**
     * The cancel button is set once. The message with the user's name and the OK handler are set
     * every call, so OK always removes the seat of this call's user, through confirmMultiLive with
     * 0 and that uid.
     */
    public void showRemoveSeatDialog(final KRoomUserInfo user) {
        if (isActivityInvalid()) {
            return;
        }
        if (removeSeatDialog == null && getCurrentActivity() != null) {
            removeSeatDialog = new ConfirmDialog(getCurrentActivity());
            removeSeatDialog.setGravity(Gravity.CENTER);
            removeSeatDialog.setNegativeButton(ResourceManager.getInstance().getString(R.string.cancel), new ItemSelectListener() {
                @Override
                public void onItemSelected(DialogHandle dialog, int position) {
                    dialog.dismiss();
                }
            });
        }
        removeSeatDialog.setMessage(String.format(Locale.US, ResourceManager.getInstance().getString(R.string.sure_remove_seat_s), user.getName()));
        removeSeatDialog.setPositiveButton(ResourceManager.getInstance().getString(R.string.ok), new ItemSelectListener() {
            @Override
            public void onItemSelected(DialogHandle dialog, int position) {
                dialog.dismiss();
                KRoomJNI.confirmMultiLive(0, user.getUid());
            }
        });
        removeSeatDialog.show();
    }

    /**
     * The live-end screen for a viewer of the anchor's live: the live's numbers are shown to its
     * anchor only (showLiveResult), so here they stay at zero.
     */
    public void showLiveEnd(KRoomUserInfo anchor, int roomId) {
        // The live numbers are passed as zero, so the same panel as showLiveResult opens without
        // totals.
        showLiveResult(anchor, 0, 0, 0);
    }

    /** Only the room owner may start a live in a room whose lives belong to its anchors. */
    public void showLiveTypeTip() {
        showGenericDialog(ResourceManager.getInstance().getString(R.string.anchor_is_living), false);
    }

    /** The user's VIP state changed: the VIP sound effects follow it. */
    public void updateVipState(boolean vip) {
        setSoundEffectEnabled(vip);
    }

    /**
     * Shows the live-end panel before setData fills it. The panel is built once with the share
     * callback, which may be null when no activity was available at that time.
     */
    public void showLiveResult(KRoomUserInfo user, long total, int first, int second) {
        if (isActivityInvalid()) {
            return;
        }
        if (giftPanel == null && getCurrentActivity() != null) {
            giftPanel = new LiveEndDialog(getCurrentActivity(), getShareCallback());
        }
        giftPanel.show();
        giftPanel.setData(user, total, first, second);
    }

    /**
     * Passes the filter name on only when the filter dialog exists.
     */
    public void setFilterName(String name) {
        if (filterDialog != null) {
            filterDialog.applyFilter(name);
        }
    }

    /**
     * The radio room's card of a seat user; relation is the viewer's relation to the seat (1 the
     * anchor looking, 2 the user's own seat), and card buttons go to listener.
     */
    public void showUserCard(int relation, KRoomUserInfo user, CardMuteListener listener) {
        if (isActivityInvalid() || user == null) {
            return;
        }
        // A new card is built on each call and is not kept in a field, so dismissAll does not
        // reach it.
        KRoomUserCardDialog card = new KRoomUserCardDialog(getCurrentActivity(), relation, 1);
        card.setClickListener(listener);
        // Nothing is to be done before the fresh profile loads; showUserInfo needs a callback.
        card.setCallback(new KRoomUserCardDialog.Callback() {
            @Override
            public void onBeforeLoad() {
            }
        });
        card.show();
        card.showUserInfo(user);
    }

    /**
     * Reuses one share card dialog and shows it before setData fills it with the user and the
     * three counts. A null user is ignored.
     */
    public void showUserCard(KRoomUserInfo user, int first, int second, int third) {
        if (isActivityInvalid()) {
            return;
        }
        if (user == null) {
            return;
        }
        if (userCardDialog == null && getCurrentActivity() != null) {
            userCardDialog = new ShareDialog2(getCurrentActivity(), getShareCallback());
        }
        userCardDialog.show();
        userCardDialog.setData(user, first, second, third);
    }

    /**
     * Any existing dialog is dismissed first, so each call shows a new one with the remaining time
     * set after show.
     */
    public void showModeDialog(int time) {
        if (isActivityInvalid()) {
            return;
        }
        dismissModeDialog();
        if (micModeDialog == null) {
            micModeDialog = new ExitKroomTreasureDialog(getCurrentActivity());
        }
        micModeDialog.show();
        micModeDialog.setRemainingTime(time);
    }

    /**
     * Reuses one seat menu, shows it, then binds the user and the caller's role.
     */
    public void showSeatMenu(KRoomUserInfo mUser, int role) {
        if (isActivityInvalid()) {
            return;
        }
        if (mUser == null) {
            return;
        }
        if (seatMenuDialog == null && getCurrentActivity() != null) {
            seatMenuDialog = new RadioFocusDialog(getCurrentActivity());
        }
        seatMenuDialog.show();
        seatMenuDialog.bindUser(mUser, role);
    }

    /**
     * The list and dismiss listener are taken only when the dialog is first built; later calls
     * show the existing dialog and return it for the caller to update.
     */
    public CallListDialog showUserSelect(ArrayList<KRoomUserInfo> mList, DialogInterface.OnDismissListener listener) {
        if (userSelectDialog == null && getCurrentActivity() != null) {
            userSelectDialog = new CallListDialog(getCurrentActivity(), mList);
            userSelectDialog.setOnDismissListener(listener);
        }
        userSelectDialog.show();
        return userSelectDialog;
    }

    /**
     * The dismiss listener is attached only when the dialog is first built.
     */
    public LinkMicDialog showInviteDialog(DialogInterface.OnDismissListener listener) {
        if (inviteDialog == null && getCurrentActivity() != null) {
            inviteDialog = new LinkMicDialog(getCurrentActivity());
            inviteDialog.setOnDismissListener(listener);
        }
        inviteDialog.show();
        return inviteDialog;
    }

    /**
     * The listeners are taken only on first build; later calls show the existing list.
     */
    public void showOrderSong(SongListFragment listener, SongPlaybackListener playbackListener) {
        if (isActivityInvalid()) {
            return;
        }
        if (orderSongDialog == null && getCurrentActivity() != null) {
            orderSongDialog = new OrderSongListDialog(getCurrentActivity(), listener, playbackListener);
        }
        orderSongDialog.show();
    }

    /**
     * Share results from an activity result go to the share helper, if one exists.
     */
    public void handleShareResult(int requestCode, int resultCode, Intent data) {
        if (shareHelper != null) {
            shareHelper.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Builds a new menu each call. Role 1 gets five items and a click switch on position: 0 goes
     * to kickUser, 1 to the listener's portrait action, 2 toggles the mic, 3 opens the remove-seat
     * confirm. Other roles get gift, leave seat and cancel. Example: role 1 with mic_switch 1
     * makes position 2 call switchMultiMic with 0.
     */
    public void showSeatPopupMenu(int role, final KRoomUserInfo user, final CardMuteListener listener) {
        if (isActivityInvalid()) {
            return;
        }
        List<ActionMenu.ActionMenuItem> list = new ArrayList<>();
        if (role == 1) {
            list.add(new ActionMenu.ActionMenuItem(R.string.look_info, false, 0, 15.33f,null));
            list.add(new ActionMenu.ActionMenuItem(R.string.friends_song_menu_gift, false, 0, 15.33f,null));
            if (user.getPropers().getMic_switch() == 1) {
                list.add(new ActionMenu.ActionMenuItem(R.string.close_mic, false, 0, 15.33f,null));
            }else {
                list.add(new ActionMenu.ActionMenuItem(R.string.open_mic, false, 0, 15.33f,null));
            }
            list.add(new ActionMenu.ActionMenuItem(R.string.leave_seat, false, 0, 15.33f,null));
            list.add(new ActionMenu.ActionMenuItem(R.string.cancel, false, 0, 15.33f,null));
            seatPopupMenu = ActionMenu.createMenu(getCurrentActivity(), list, new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Positions line up with the order the items were added, so adding or
                    // reordering items must also move these cases.
                    switch (position) {
                        case 0:
                            KRoomDialogManager.this.kickUser(user);
                            break;
                        case 1:
                            listener.onAction(R.id.item_radio_seat_portrait, user);
                            break;
                        case 2:
                            // a failed mic switch keeps the menu open
                            if (user.getPropers().getMic_switch()==1) {
                                if (!KRoomJNI.switchMultiMic(user.getUid(), 0)) {
                                    return;
                                }
                            }else {
                                if (!KRoomJNI.switchMultiMic(user.getUid(), 1)) {
                                    return;
                                }
                            }
                            break;
                        case 3:
                            KRoomDialogManager.this.showRemoveSeatDialog(user);
                            break;
                        default:
                            break;
                    }
                    // The menu dialog is taken from the list view's tag; with no tag set, the menu
                    // stays open after the action.
                    if (parent.getTag() != null) {
                        ((Dialog)(parent.getTag())).dismiss();
                    }
                }
            }, new int[0]);
        }else {
            list.add(new ActionMenu.ActionMenuItem(R.string.friends_song_menu_gift, false, 0, 15.33f,null));
            list.add(new ActionMenu.ActionMenuItem(R.string.down_seat, false, 0, 15.33f,null));
            list.add(new ActionMenu.ActionMenuItem(R.string.cancel, false, 0, 15.33f,null));
            seatPopupMenu = ActionMenu.createMenu(getCurrentActivity(), list, new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Position 0 sends the portrait action to the listener, and 1 asks the native
                    // layer to leave the seat; the cancel item only dismisses.
                    switch (position) {
                        case 0:
                            listener.onAction(R.id.item_radio_seat_portrait, user);
                            break;
                        case 1:
                            KRoomJNI.closeMultiLive();
                            break;
                        default:
                            break;
                    }
                    if (parent.getTag() != null) {
                        ((Dialog)(parent.getTag())).dismiss();
                    }
                }
            }, new int[0]);
        }
        seatPopupMenu.show();
        // Clears the field when the menu closes, so dismissSeatPopupMenu does nothing for a menu
        // that is already gone.
        seatPopupMenu.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                KRoomDialogManager.this.seatPopupMenu = null;
            }
        });
    }

    /**
     * The apply list and dismiss listener are taken on first build only. showWithStatus shows the
     * dialog for the given role.
     */
    public SeatApplyDialog showSeatListDialog(int role, ArrayList<KRoomUserInfo> mApplyList, DialogInterface.OnDismissListener listener) {
        if (seatListDialog == null && getCurrentActivity() != null) {
            seatListDialog = new SeatApplyDialog(getCurrentActivity(), mApplyList);
            seatListDialog.setOnDismissListener(listener);
        }
        seatListDialog.showWithStatus(role);
        return seatListDialog;
    }

    /**
     * Finish mode offers one item (type 1). Otherwise it offers remove-host (type 2) and
     * check-card (type 3, carrying uid2). Types 1 and 2 both show loading and drop the mic of the
     * uid on the item. Type 3 fetches that user's native info and passes it to kickUser.
     */
    public void showHostMenu(boolean isFinish, int uid, int uid2) {
        if (isActivityInvalid()) {
            return;
        }
        if (hostMenuItems == null) {
            hostMenuItems = new ArrayList<>();
        }
        hostMenuItems.clear();
        if (isFinish) {
            hostMenuItems.add(new ActionMenu.ActionMenuItem(ResourceManager.getInstance().getString(R.string.finish_host), false, 0, 1, uid));
        }else {
            hostMenuItems.add(new ActionMenu.ActionMenuItem(ResourceManager.getInstance().getString(R.string.remove_host), false, 0, 2, uid));
            hostMenuItems.add(new ActionMenu.ActionMenuItem(ResourceManager.getInstance().getString(R.string.check_card), false, 0, 3, uid2));
        }
        // The click listener is created once. Later calls only refresh the items through
        // ActionMenu.update, and then show the menu again.
        if (hostMenuDialog == null && getCurrentActivity() != null) {
            hostMenuDialog = ActionMenu.create(getCurrentActivity(), hostMenuItems, new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    ActionMenu.ActionMenuItem mItem = hostMenuItems.get(position);
                    switch (mItem.getType()) {
                        case 1:
                            LoadingDialog2.show(getCurrentActivity());
                            KRoomJNI.dropMic((Integer)mItem.getData());
                            break;
                        case 2:
                            LoadingDialog2.show(getCurrentActivity());
                            KRoomJNI.dropMic((Integer)mItem.getData());
                            break;
                        case 3:
                            int uid = (Integer) mItem.getData();
                            KRoomUserInfo userInfo = KRoomJNI.fetchKRoomUserInfo(uid);
                            KRoomDialogManager.this.kickUser(userInfo);
                            break;
                        default:
                            break;
                    }
                    hostMenuDialog.dismiss();
                }
            });
        } else {
            ActionMenu.update(hostMenuItems, hostMenuDialog);
        }
        hostMenuDialog.show();
    }

    /**
     * Reuses the popup, shown centred on anchorView; this path has no activity check.
     */
    public void showSharePopup(View anchorView) {
        if (sharePopup == null && getCurrentActivity() != null) {
            sharePopup = new RoomNameDialog(getCurrentActivity());
        }
        sharePopup.showAtLocation(anchorView,Gravity.CENTER,0,0);
    }

    /**
     * The hidden state is updated from isAudience before each show, so one popup serves both
     * audience and seat users.
     */
    public void showMicTipPopup(View anchorView,boolean isAudience) {
        if (isActivityInvalid()) {
            return;
        }
        if (micTipPopup == null) {
            micTipPopup = new RadioCountryPopup(getCurrentActivity());
        }
        micTipPopup.updateHiddenState(isAudience);
        micTipPopup.showAtLocation(anchorView,Gravity.CENTER,0,0);
    }

    /**
     * The exit listener is set again on each call, so the latest caller's listener receives the
     * click.
     */
    public void showRoomSettingPopup(View anchorView, View.OnClickListener listener) {
        if (roomSettingPopup == null && getCurrentActivity() != null) {
            roomSettingPopup = new RadioExitPopup(getCurrentActivity());
        }
        roomSettingPopup.setOnExitListener(listener);
        roomSettingPopup.showAtLocation(anchorView,Gravity.CENTER,0,0);
    }

    /**
     * The dismiss listener clears the field, so the next call builds a fresh dialog; showResult
     * fills and shows it.
     */
    public void showMicList(int role, ArrayList<KMicItem> list) {
        if (micListDialog == null && getCurrentActivity() != null) {
            micListDialog = new PkResultDialog(getCurrentActivity());
            micListDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if(micListDialog != null) {
                        micListDialog = null;
                    }
                }
            });
        }
        micListDialog.showResult(role, list);
    }

    /**
     * The selection listener is replaced each call before the popup is shown at the bottom of
     * anchorView.
     */
    public void showPkGiftDialog(View anchorView, CardMuteListener listener) {
        if (pkGiftPopup == null && getCurrentActivity() != null) {
            pkGiftPopup = new PkGiftDialog(getCurrentActivity());
        }
        pkGiftPopup.setSelectListener(listener);
        pkGiftPopup.showAtLocation(anchorView,Gravity.BOTTOM,0,0);
    }

    /**
     * Reads the saved filter name from the preferences, using the live key when faceType is 1 and
     * the video key otherwise, with NaturalWhitening when nothing is saved. The user's VIP flag is
     * passed with it. The face effect section is shown only to VIP users.
     */
    public void applyFaceFilter(FaceEffectView.FilterSelectListener listener, int faceType) {
        ensureFilterDialog(faceType);
        if (filterDialog == null) {
            return;
        }
        String effectName;
        if (faceType == 1) {
            effectName = AppPrefs.getInstance().getString("key_filtre_live", "NaturalWhitening");
        }else {
            effectName = AppPrefs.getInstance().getString("key_filtre_video", "NaturalWhitening");
        }
        boolean isVip = UserInfoManager.getInstance().getCurrentUser().isVip();
        filterDialog.setEffect(effectName, listener, isVip);
        if (!filterDialog.isShowing()) {
            filterDialog.show();
        }
        filterDialog.setFaceEffectVisible(UserInfoManager.getInstance().getCurrentUser().isVip());
    }

    /**
     * Builds the filter dialog for this type if needed and returns its delegate for the TuSDK
     * filter engine.
     */
    public TuSDKFilterEngine.TuSDKFilterEngineDelegate getFilterDelegate(int type) {
        ensureFilterDialog(type);
        return filterDialog.getFilterDelegate();
    }

    /**
     * A cached dialog owned by a different activity component is dismissed and rebuilt, so the
     * room info never shows on a window of an activity that has gone. The owner activity is
     * recorded at build time for this check.
     */
    public void showRoomInfo(KRoom room) {
        if (isActivityInvalid()) {
            return;
        }
        if (room == null) {
            return;
        }
        if (roomInfoDialog != null) {
            Activity ownerActivity = roomInfoDialog.getOwnerActivity();
            Activity activity = getCurrentActivity();
            if (ownerActivity != null && activity != null) {
                if (!ownerActivity.getComponentName().toString().equals(activity.getComponentName().toString())) {
                    roomInfoDialog.dismiss();
                    roomInfoDialog = null;
                }

            }
        }
        if (roomInfoDialog == null) {
            Activity activity = getCurrentActivity();
            roomInfoDialog = new ExitRoomDialog(activity);
            roomInfoDialog.setOwnerActivity(activity);
        }
        roomInfoDialog.bindRoom(room);
        roomInfoDialog.show();
    }

    /**
     * Callbacks this manager needs from the room screen. Dialog buttons call them after closing
     * their dialog, and getActivity supplies the window for every dialog.
     */
    public interface KRoomPresenter{
        KMicItem getCurrentMicItem();

        /**
         * Called with 1 by showReconnectDialog; returning false stops the reconnect dialog from
         * being shown.
         */
        boolean checkPermission(int type);

        void closeMic();

        void rejoinRoom();

        void enterNewRoom();

        void reconnect();

        void exitRoom();

        void kickUser(KRoomUserInfo kUser);

        void resume();

        void refreshRoom();

        void switchMicMode();

        void startLive();

        void sendMessage(String msg);

        /**
         * Asked first by getCurrentActivity; returning null makes the manager fall back to the top
         * activity.
         */
        Activity getActivity();
    }
}
