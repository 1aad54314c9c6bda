/*
 * Holds the state of the one current room (its KRoom, host, owner, member map, current user and
 * KRoomFragment) and turns room requests from the EventBus into navigation. Event 6601 goes to
 * goToKRoom. If a GRoom join is confirmed, goToKRoom hands off to RoomController; otherwise it
 * uses getRoomState to decide whether to leave the current room silently or after a confirm
 * dialog, then starts KRoomWrapperActivity with the request bundle. Leaving always goes through
 * exitRoom, which releases the fragment, clears the room and can post reset event 6603. Other
 * classes fill the state through the setters.
 */
package com.quavovo.hsing.utils;

import JNI.pack.AudioJNI;
import JNI.pack.GRoomJNI;
import JNI.pack.KMicJNI;
import JNI.pack.KRoomJNI;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.activity.KRoomWrapperActivity;
import com.quavovo.hsing.dialog.ItemSelectListener;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.fragment.KRoomFragment;
import com.quavovo.hsing.model.GRoomUserInfo;
import com.quavovo.hsing.model.KMicItem;
import com.quavovo.hsing.model.KRoom;
import com.quavovo.hsing.model.KRoomUserInfo;
import com.quavovo.hsing.model.Song;
import com.quavovo.hsing.room.RoomController;
import com.quavovo.hsing.views.ConfirmDialog;
import com.quavovo.hsing.views.DialogHandle;

import java.util.HashMap;
import java.util.Locale;

public class KRoomHandler implements EventBus.EventSubscriber {

    /**
     * Cleared by event 6605, set again by event 6604 only while the app is in the foreground, and
     * set by every sendRoomReset.
     */
    public static boolean sRoomReturnAllowed = true;
    /**
     * Restored to 10 by resetCountdown, which also posts event 6608.
     */
    public static int sDefaultCountdown = 10;
    public static int sPendingCount = 0;
    private static volatile KRoomHandler sInstance;
    /**
     * While true, onEvent ignores every event; dismissDialogs sets it.
     */
    public boolean mDismissed = false;
    private Context mContext;
    private KRoom mRoom;
    private KRoomUserInfo mCurrentUserInfo;
    private KRoomUserInfo mHostInfo;
    private KRoomUserInfo mOwnerInfo;
    /**
     * Keyed by user id; getRoomState looks up the application uid in it to spot a radio room
     * member.
     */
    private HashMap<Integer, KRoomUserInfo> mMemberMap;
    private boolean mReadOnly = false;
    private KRoomFragment mRoomFragment;
    private ConfirmDialog mExitDialog;
    private ConfirmDialog mLeaveDialog;
    private ConfirmDialog mKMusicDialog;
    private String mPendingMessage;
    /**
     * Read together with mSecondaryId by getPrimaryId.
     */
    private int mPrimaryId;
    private int mSecondaryId;

    /**
     * Registers for events 6601, 6602, 6604 and 6605 once, since the constructor runs only when
     * the singleton is first built. mExitListener is declared below without an initializer, so
     * this assignment is kept.
     */
    private KRoomHandler() {
        EventBus.getInstance().register(this, new int[]{6601, 6602, 6604, 6605});
        mContext = HSingApplication.getInstance();
        mExitListener = new ItemSelectListener() {
            @Override
            public void onItemSelected(DialogHandle dialogHandle, int id) {
                dialogHandle.cancel();
                exitRoom(true);
            }
        };
    }

    public static KRoomHandler getInstance() {
        if (sInstance == null) {
            synchronized (KRoomHandler.class) {
                if (sInstance == null) {
                    sInstance = new KRoomHandler();
                }
            }
        }
        // Clearing the flag on every lookup means any caller of getInstance turns event handling
        // back on after dismissDialogs.
        sInstance.mDismissed = false;
        return sInstance;
    }

    /**
     * Allows room return again and posts event 6603; exitRoom calls it only when asked to
     * broadcast.
     */
    private void sendRoomReset() {
        sRoomReturnAllowed = true;
        EventBus.EventMessage msg = new EventBus.EventMessage(6603);
        EventBus.getInstance().post(msg);
    }

    public void setCurrentUserInfo(KRoomUserInfo userInfo) {
        this.mCurrentUserInfo = userInfo;
    }

    public KRoomUserInfo getHostInfo() {
        return mHostInfo;
    }

    public HashMap<Integer, KRoomUserInfo> getUserMap() {
        return getMemberMap();
    }

    public HashMap<Integer, KRoomUserInfo> getMemberMap() {
        return mMemberMap;
    }

    public KRoom getRoom() {
        return mRoom;
    }

    public KRoomFragment getRoomFragment() {
        return mRoomFragment;
    }

    public KRoomUserInfo getCurrentUserInfo() {
        return mCurrentUserInfo;
    }

    public String getPendingMessage() {
        return mPendingMessage;
    }

    public void setPrimaryId(int id) {
        this.mPrimaryId = id;
    }

    /**
     * Returns null while the primary id is 0 or less, 0 when there is a primary id but no positive
     * secondary id, and otherwise the secondary id. Primary 5 with secondary 0 gives 0; primary 5
     * with secondary 12 gives 12. The primary id itself is never returned.
     */
    public Object getPrimaryId() {
        if (mPrimaryId <= 0) {
            return null;
        } else if (mPrimaryId > 0 && mSecondaryId <= 0) {
            return 0;
        } else {
            return mSecondaryId;
        }
    }

    public boolean isReadOnly() {
        return mReadOnly;
    }

    /**
     * Returns true when a room fragment exists and was given the back press, and false when the
     * caller must handle it.
     */
    public boolean onBackPressed() {
        if (mRoomFragment != null){
            mRoomFragment.onBackPressed();
            return true;
        }
        return false;
    }

    /**
     * Closes the exit and music dialogs and, through mDismissed, stops event handling until the
     * next getInstance call.
     */
    public void dismissDialogs(){
        sInstance.mDismissed = true;
        if (mExitDialog != null){
            mExitDialog.dismiss();
            mExitDialog = null;
        }
        if (mKMusicDialog != null){
            mKMusicDialog.dismiss();
            mKMusicDialog = null;
        }
    }

    public void resetCountdown() {
        sDefaultCountdown = 10;
        EventBus.EventMessage msg = new EventBus.EventMessage(6608);
        EventBus.getInstance().post(msg);
    }

    /**
     * Replaces mRoomFragment with a new fragment that calls back into this handler on exit;
     * goToKRoom and the leave dialog call this before starting KRoomWrapperActivity.
     */
    public KRoomFragment createNewRoom() {
        AppLogger.info("TEST", "KRoomHandler createNewRoom");
        mRoomFragment = new KRoomFragment();
        mRoomFragment.setExitCallback(this);
        return mRoomFragment;
    }

    public KRoomUserInfo getOwnerInfo() {
        return mOwnerInfo;
    }

    @Override
    public void onEvent(EventBus.EventMessage eventMessage) {
        if (sInstance.mDismissed){
            return;
        }
        switch (eventMessage.code) {
            // leave the current room, asking first unless forced
            case 6602:
                // The payload must be a non-null Boolean, or the cast and unboxing throw. With no
                // top activity no dialog can be shown, so the room is left at once.
                boolean forceExit = (Boolean) eventMessage.payloadH;
                Activity activity = ActivityNavigator.getTopActivity();
                if (forceExit || activity == null) {
                    exitRoom(true);
                } else {
                    // A user on the mic queue gets the exit dialog, whose OK runs mExitListener.
                    // Otherwise a radio host (state 2) or member (state 3) gets a leave dialog
                    // with no bundle, and any other state leaves directly.
                    boolean isOnMic = KMicJNI.isUserOnMicQueue();
                    if (isOnMic) {
                        mExitDialog = buildConfirmDialog(activity, ResourceManager.getInstance().getString(R.string.kroom_window_exit), mExitListener);
                        mExitDialog.show();
                    } else {
                        int state = getRoomState();
                        if (state == 3) {
                            showLeaveDialog(false, null, ResourceManager.getInstance().getString(R.string.sure_leave));
                        } else if (state == 2) {
                            showLeaveDialog(false, null, ResourceManager.getInstance().getString(R.string.sure_leave_with_mic));
                        } else {
                            exitRoom(true);
                        }
                    }
                }
                break;
            case 6605:
                sRoomReturnAllowed = false;
                break;
            case 6604:
                if (HSingApplication.getInstance().isAppForeground()) {
                    sRoomReturnAllowed = true;
                }
                break;
            // enter a room described by the bundle, or re-enter the current one
            case 6601: {
                // The room id comes from extra_kroom_id when the notify flag is set, else from the
                // rid of the serialized extra_kroom_info, else from extra_kroom_id. With no bundle
                // the current room is wrapped in a new bundle, and if there is no current room
                // either, the id read is 0.
                Bundle bundle = (Bundle) eventMessage.payloadI;
                int roomId = 0;
                KRoom roomInfo;
                // Passed on so that leaving skips the reset broadcast while the fragment is on
                // screen.
                boolean isRoomShowing = mRoomFragment != null && mRoomFragment.isAdded();
                if (bundle != null) {
                    if (bundle.getBoolean("extra_kroom_notify", false)) {
                        roomId = bundle.getInt("extra_kroom_id");
                        goToKRoom(bundle, roomId, isRoomShowing);
                        break;
                    } else {
                        roomInfo = (KRoom) bundle.getSerializable("extra_kroom_info");
                    }
                } else {
                    roomInfo = this.mRoom;
                    bundle = new Bundle();
                    bundle.putSerializable("extra_kroom_info", roomInfo);
                }
                if (roomInfo != null) {
                    roomId = roomInfo.getRid();
                } else {
                    roomId = bundle.getInt("extra_kroom_id");
                }
                goToKRoom(bundle, roomId, isRoomShowing);
            }
            break;
        }
    }

    public void setRoom(KRoom room) {
        this.mRoom = room;
    }

    public void setHostInfo(KRoomUserInfo hostInfo) {
        this.mHostInfo = hostInfo;
    }

    public void setReadOnly(boolean isReadonly) {
        this.mReadOnly = isReadonly;
    }

    public String getSongFilePath(Song song) {
        // For song id 42 this yields rootPath + "orig_42.hsing" when hasOrig() is true, and
        // rootPath + "42.hsing" otherwise.
        if (song.hasOrig()) {
            return ApiConfig.rootPath + "orig_" + song.getSongId() + ".hsing";
        } else {
            return ApiConfig.rootPath + song.getSongId() + ".hsing";
        }
    }

    public void setSecondaryId(int subId) {
        mSecondaryId = subId;
    }

    private void goToKRoom(final Bundle bundle, int roomId, final boolean isRoomShowing) {
        AppLogger.info("TEST", "KRoomHandler goToKRoom " + roomId);
        // When GRoomJoinManager reports a confirmed join, the request goes to RoomController with
        // the pending flag and whether this user is out in the GRoom (false if their info is
        // missing). No activity is started.
        if (GRoomJoinManager.getInstance().isConfirmed()) {
            GRoomUserInfo myInfo = GRoomJNI.fetchGRoomUserInfo(GRoomJNI.getMyUid());
            boolean isOffMic = false;
            if (myInfo != null) {
                isOffMic = myInfo.isOut();
            }
            RoomController.getInstance().joinRoom(GRoomJoinManager.getInstance().isPending(), isOffMic, roomId);
            return;
        }
        // Nothing needs leaving when there is no current room or the id matches it. With mRoom rid
        // 100, a request for 100 opens straight away, while a request for 200 first goes through
        // the checks below.
        final boolean keepRoom = mRoom == null || roomId == mRoom.getRid();
        boolean fromBanner = bundle.getBoolean("extra_kroom_banner");
        if (!keepRoom) {
            Activity topActivity = ActivityNavigator.getTopActivity();
            // Without a top activity no dialog can be shown, so the request is dropped and the
            // current room kept.
            if (topActivity == null){
                return;
            }
            // A banner request always asks first, naming the current room, and opens the new room
            // only after the user chooses to leave.
            if (fromBanner) {
                String roomName = null;
                roomName = mRoom.getRname();
                String message = String.format(Locale.US, ResourceManager.getInstance().getString(R.string.enter_room_by_banner), roomName);
                showLeaveDialog(isRoomShowing, bundle, message);
                return;
            }
            int state = getRoomState();
            if (state == 2) {
                showLeaveDialog(isRoomShowing, bundle, ResourceManager.getInstance().getString(R.string.sure_leave_with_mic));
                return;
            } else if (state == 3) {
                showLeaveDialog(isRoomShowing, bundle, ResourceManager.getInstance().getString(R.string.sure_leave));
                return;
            } else if (state == 1) {
                String roomName = null;
                roomName = mRoom.getRname();
                String message = String.format(Locale.US, ResourceManager.getInstance().getString(R.string.kroom_window_switch), roomName);
                // OK leaves the current room, builds a new fragment and starts the wrapper
                // activity with the new bundle; the negative button only closes the dialog.
                mExitDialog = buildConfirmDialog(topActivity, message, new ItemSelectListener() {
                    @Override
                    public void onItemSelected(DialogHandle dialogHandle, int id) {
                        dialogHandle.cancel();
                        exitRoom(!isRoomShowing);
                        createNewRoom();
                        Intent intent = new Intent(mContext, KRoomWrapperActivity.class);
                        intent.putExtras(bundle);
                        ActivityNavigator.startActivitySafely(mContext, intent);
                    }
                });
                mExitDialog.show();
                return;
            }
            // State 0 leaves without asking; the reset event is posted only when the room fragment
            // was not on screen.
            exitRoom(!isRoomShowing);
        }
        // Re-entering the same room keeps the current fragment.
        if (mRoomFragment == null) {
            createNewRoom();
        }
        Intent intent = new Intent(mContext, KRoomWrapperActivity.class);
        intent.putExtras(bundle);
        ActivityNavigator.startActivitySafely(mContext, intent);
    }

    /**
     * 0: not in a room, 1: on mic in a normal room,
     * 2: host of a radio room, 3: member of a radio room.
     */
    public int getRoomState() {
        if (mRoom == null) {
            return 0;
        } else {
            if (mRoom.isRadio()) {
                // The host check uses the uid from KRoomJNI, while the member check uses the
                // application uid; a radio room user who is neither counts as 0.
                if (mHostInfo != null && mHostInfo.getUid() == KRoomJNI.getMyUid()) {
                    return 2;
                } else if (mMemberMap != null && mMemberMap.containsKey(HSingApplication.getInstance().getUid())) {
                    return 3;
                } else {
                    return 0;
                }
            } else {
                boolean isOnMic = KMicJNI.isUserOnMicQueue();
                return isOnMic ? 1 : 0;
            }
        }
    }

    /**
     * Releases and drops the fragment before clearing mRoom, so getRoomState reports 0 afterwards.
     * With sendBroadcast true it also posts event 6603 through sendRoomReset.
     */
    public void exitRoom(boolean sendBroadcast) {
        if (mRoomFragment != null) {
            mRoomFragment.release();
            mRoomFragment = null;
        }
        mRoom = null;
        if (sendBroadcast) {
            sendRoomReset();
        }
    }

    /**
     * Positive action for the exit dialog shown on event 6602: it cancels the dialog and leaves
     * with the reset broadcast.
     */
    private ItemSelectListener mExitListener;

    /**
     * Any open exit dialog is dismissed and replaced, so only one exists at a time, and its
     * negative button only cancels. Callers store the result back in mExitDialog and show it.
     */
    private ConfirmDialog buildConfirmDialog(Activity activity, String msg, ItemSelectListener listener) {
        if (mExitDialog != null){
            mExitDialog.dismiss();
            mExitDialog = null;
        }
        if (mExitDialog == null) {
            mExitDialog = new ConfirmDialog(activity);
            mExitDialog.setMessage(msg);
            mExitDialog.setPositiveButton(ResourceManager.getInstance().getString(R.string.ok), listener);
            mExitDialog.setNegativeButton(ResourceManager.getInstance().getString(R.string.think), new ItemSelectListener() {
                @Override
                public void onItemSelected(DialogHandle mDialog, int id) {
                    mDialog.cancel();
                }
            });
        }
        return mExitDialog;
    }

    /**
     * With keepRoom true the room is left without the reset broadcast. OK with a null bundle only
     * leaves; with a bundle it then makes sure a fragment exists and starts the wrapper activity.
     * Cancel only closes the dialog.
     */
    private void showLeaveDialog(final boolean keepRoom, final Bundle bundle, String msg) {
        Activity activity = ActivityNavigator.getTopActivity();
        mLeaveDialog = new ConfirmDialog(activity);
        mLeaveDialog.setMessage(msg);
        mLeaveDialog.setNegativeButton(ResourceManager.getInstance().getString(R.string.cancel), new ItemSelectListener() {
            @Override
            public void onItemSelected(DialogHandle mDialog, int id) {
                mDialog.cancel();
                mLeaveDialog = null;
            }
        });
        mLeaveDialog.setPositiveButton(ResourceManager.getInstance().getString(R.string.leave), new ItemSelectListener() {
            @Override
            public void onItemSelected(DialogHandle mDialog, int id) {
                mDialog.cancel();
                mLeaveDialog = null;
                exitRoom(!keepRoom);
                if (bundle == null) {
                    return;
                }
                if (mRoomFragment == null) {
                    createNewRoom();
                }
                Intent intent = new Intent(mContext, KRoomWrapperActivity.class);
                intent.putExtras(bundle);
                ActivityNavigator.startActivitySafely(mContext, intent);
            }
        });
        mLeaveDialog.show();
    }

    /**
     * Asks before leaving the current room for another page. OK leaves the room and then runs the
     * listener; the other button only closes the dialog.
     */
    public void showRoomConfirm(Activity activity, final ItemSelectListener listener) {
        // exitRoom(true) runs before the caller's listener, which gets the same dialog handle and
        // id.
        mExitDialog = buildConfirmDialog(activity, ResourceManager.getInstance().getString(R.string.kroom_window_exit), new ItemSelectListener() {
            @Override
            public void onItemSelected(DialogHandle dialogHandle, int id) {
                dialogHandle.cancel();
                exitRoom(true);
                if (listener != null) {
                    listener.onItemSelected(dialogHandle, id);
                }
            }
        });
        mExitDialog.show();
    }

    /**
     * Replaces any open music dialog; OK runs only the caller's listener and does not leave the
     * room.
     */
    public void showKMusicDialog(Activity topActivity, ItemSelectListener listener) {
        if (mKMusicDialog != null){
            mKMusicDialog.dismiss();
            mKMusicDialog = null;
        }
        if (mKMusicDialog == null) {
            mKMusicDialog = new ConfirmDialog(topActivity);
            mKMusicDialog.setMessage(ResourceManager.getInstance().getString(R.string.kmusic_in_kroom_tip));
            mKMusicDialog.setPositiveButton(ResourceManager.getInstance().getString(R.string.ok), listener);
            mKMusicDialog.setNegativeButton(ResourceManager.getInstance().getString(R.string.cancel), new ItemSelectListener() {
                @Override
                public void onItemSelected(DialogHandle mDialog, int id) {
                    mDialog.cancel();
                }
            });
        }
        mKMusicDialog.show();
    }

    /**
     * Forwards the result to the room fragment when there is one, but reports false in every case.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mRoomFragment != null) {
            mRoomFragment.onActivityResult(requestCode, resultCode, data);
        }
        return false;
    }

    /**
     * Posts event 6606 carrying the new room, which may be null.
     */
    public void setRoomAndNotify(KRoom room) {
        this.mRoom = room;
        EventBus.EventMessage msg = new EventBus.EventMessage(6606);
        msg.payloadH = mRoom;
        EventBus.getInstance().post(msg);
    }

    public void onMicChanged(int roomId, KMicItem micItem) {
        // Mic changes for any room other than the current one are dropped, as is every change when
        // no room is set.
        if (mRoom == null || roomId != mRoom.getRid()) {
            return;
        }
        EventBus.EventMessage msg = new EventBus.EventMessage(6607);
        msg.payloadH = micItem;
        EventBus.getInstance().post(msg);
    }

    public void setOwnerInfo(KRoomUserInfo ownerInfo) {
        this.mOwnerInfo = ownerInfo;
    }

    public void setPendingMessage(String pendingMessage) {
        this.mPendingMessage = pendingMessage;
    }

    public void setMemberMap(HashMap<Integer, KRoomUserInfo> memberMap) {
        this.mMemberMap = memberMap;
    }

    public boolean prepareSong(Song song) {
        boolean isReady = false;
        String path = getSongFilePath(song);
        // In the gosing app, a song with mChorusId 0 is first exported by AudioJNI.exportBeatFile
        // to rootPath + "tempx.hsing", and that file is measured instead; every such call writes
        // to the same path.
        if (ApiConfig.appName.equals("gosing") && song.mChorusId == 0){
            AudioJNI.exportBeatFile(HSingApplication.getInstance(), path, ApiConfig.rootPath + "tempx" + ".hsing");
            path = ApiConfig.rootPath + "tempx" + ".hsing";
        }
        // MediaPlayer.create returns null when the file cannot be opened, and a zero duration also
        // counts as not ready. In either case false is returned and SongTime is left unchanged.
        MediaPlayer player = MediaPlayer.create(HSingApplication.getInstance(), Uri.parse(path));
        if (player != null){
            int duration = player.getDuration();
            if (duration != 0){
                isReady = true;
                // SongTime is the measured length plus 2000 ms, so a 180000 ms file stores 182000.
                duration += 2000;
                song.SongTime = duration;
            }
            player.release();
        }
        return isReady;
    }
}
