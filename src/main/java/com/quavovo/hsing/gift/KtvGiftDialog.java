/*
 * Runs a gift-sending popup for a KTV or radio room. The recipient comes from one of three
 * sources: a user chosen explicitly, a user on the PK mic, or a room-wide uid. sendGift validates
 * that choice and passes the gift to GiftSender. When the server answers in onKtvGiftSent, the
 * gift is broadcast through KRoomJNI.sendGift and also stored in pendingGifts under its session
 * id. A Timer started in the constructor broadcasts each stored entry once more after at least 3
 * seconds and then drops it, and removePendingGift can drop an entry before that. The flags
 * isUserMode and isMicMode, set by setTargetUser and setMicUser, decide which checks sendGift runs
 * and where targetUid and targetUser come from.
 */
package com.quavovo.hsing.gift;

import JNI.pack.KMicJNI;
import JNI.pack.KRoomJNI;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.listener.CancelCallback;
import com.quavovo.hsing.model.FriendsSongMenuGiftItem;
import com.quavovo.hsing.model.KMicItem;
import com.quavovo.hsing.model.KRoom;
import com.quavovo.hsing.model.KRoomUserInfo;
import com.quavovo.hsing.model.KTVGiftInfo;
import com.quavovo.hsing.model.PackGiftItem;
import com.quavovo.hsing.ui.gift.BaseGiftDialog;
import com.quavovo.hsing.utils.AppLogger;
import com.quavovo.hsing.utils.Analytics;
import com.quavovo.hsing.utils.GiftSender;
import com.quavovo.hsing.utils.KRoomHandler;
import com.quavovo.hsing.utils.KRoomManager;
import com.quavovo.hsing.utils.ResponseParser;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.UserInfoManager;
import com.quavovo.hsing.views.GiftUserLayout;
import com.quavovo.hsing.views.RepeatSend;
import com.quavovo.hsing.views.ToastUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class KtvGiftDialog extends BaseGiftDialog implements View.OnClickListener, EventBus.EventSubscriber, GiftSender.GiftListener {
    protected GiftUserLayout userLayout;
    protected KRoomUserInfo targetUser;
    private KRoomUserInfo myUserInfo;
    /**
     * -1 means no recipient is chosen; the room-wide branch of sendGift refuses to send in that
     * case.
     */
    protected int targetUid = -1;
    protected int roomId;
    private boolean isMicMode;
    private boolean isFirstMic;
    private boolean isUserMode;
    /**
     * Copied into every PendingGift and passed to KRoomJNI.sendGift. Type-1 gifts set it to "1".
     * Type-2 gifts get a new second-resolution timestamp only when the main send button was the
     * last click, so repeated sends keep the same key.
     */
    protected String sendKey;
    /**
     * previousUid and previousTarget hold the room-wide target while a user target is active, so
     * clearing the user target can restore them.
     */
    private int previousUid;
    private KRoomUserInfo previousTarget;
    private boolean isKtvMode = false;

    private ArrayList<PendingGift> pendingGifts;  // sent gifts kept for a resend after 3 seconds

    private String extraText = "";
    private String extraText2 = "";
    private int extraType ;
    /**
     * Set in onClick before the click is dispatched and read later by sendGift.
     */
    protected int lastClickedId ;

    private RepeatSend repeatSend;
    private View countLayout;

    private Timer pollTimer;  //3秒轮询发送
    /**
     * Built once and re-posts itself, so removeCallbacks in onDismiss can find the exact instance.
     */
    private Runnable refreshTask;

    public KtvGiftDialog(Activity activity, int rid, boolean isKtv) {
        super(activity);
        roomId = rid;
        isKtvMode = isKtv;
        // KTV mode gives the input view type 2; otherwise it gets type 1.
        inputView.setType(isKtvMode ? 2 : 1);
        pendingGifts = new ArrayList<PendingGift>();
        pollTimer = new Timer();
        // The first run is immediate and then every 3000 ms, so an entry is resent between 3 and
        // about 6 seconds after sentAt. Example: an entry added 1 s after a tick is 2 s old at the
        // next tick and skipped, then 5 s old at the tick after that and resent.
        pollTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                ArrayList<PendingGift> snapshot;
                synchronized (pendingGifts) {
                    // Cloned under the lock so the native send runs without holding it and
                    // removals cannot disturb the loop.
                    snapshot = (ArrayList<PendingGift>) pendingGifts.clone();
                }
                for (PendingGift pg: snapshot) {
                    // Entries younger than 3000 ms wait for a later tick.
                    if (System.currentTimeMillis() - pg.sentAt < 3000) {
                        continue;
                    }
                    KTVGiftInfo giftInfo = pg.giftInfo;
                    KRoomJNI.sendGift(giftInfo.id, "" + giftInfo.resource_idx, giftInfo.resource_url, giftInfo.price,
                            giftInfo.url, giftInfo.name, giftInfo.num, giftInfo.to.getUid(), giftInfo.to.getRole(),
                            giftInfo.to.getNick(), giftInfo.to.getName(), String.valueOf(giftInfo.ticket), pg.sendKey, pg.sessionId);
                    // Removed after being resent, so the timer resends each entry at most once.
                    synchronized (pendingGifts) {
                        pendingGifts.remove(pg);
                    }
                }
            }
        }, 0, 3000);
    }

    private void startRefreshLoop() {
        // Created only on the first call; later calls post the same instance again.
        if (null == refreshTask) {
            refreshTask = new Runnable() {
                @Override
                public void run() {
                    inputView.refreshPages();
                    // Schedules itself again one second later and repeats until onDismiss removes
                    // it.
                    inputView.postDelayed(this, 1000);
                }
            };
        }
        inputView.post(refreshTask);
    }


    @Override
    public void release() {
        super.release();
        // The list is emptied and the timer cancelled; after cancel no timer task runs again.
        synchronized (pendingGifts) {
            pendingGifts.clear();
        }
        pollTimer.cancel();
    }

    @Override
    public void sendGift() {
        if (isUserMode) {
            // In user mode the target must still be in the room's user map.
            if (!KRoomHandler.getInstance().getUserMap().containsKey(targetUser.getUid())) {
                ToastUtils.makeText(context, R.string.send_gift_error2, 0).show();
                return;
            }
        } else if (isMicMode) {
            // Any non-zero result from preSendGift stops the send with the ticket toast.
            if (KMicJNI.preSendGift() != 0) {
                ToastUtils.makeText(context, R.string.no_insing_ticket, 0).show();
                return;
            }
            if (HSingApplication.getInstance().getUid() == targetUid) {
                ToastUtils.makeText(context, R.string.cannot_post_gift_to_self, 0).show();
                return;
            }
            // the target must be one of the users on the mic
            List<KMicItem> mics = KMicJNI.fetchPkMicItems();
            boolean onMic = false;
            if (mics != null) {
                for (KMicItem mic : mics) {
                    if (mic.getUid() == targetUid) {
                        onMic = true;
                        break;
                    }
                }
            }
            if (!onMic) {
                ToastUtils.makeText(context, R.string.ticket_failed, 0).show();
                return;
            }
            // The PK send is logged for analytics only for gifts that are not free tickets.
            if (giftItem != null && !giftItem.isFreeTicket()) {
                Analytics.logEvent("pk_gift_send", "gid", String.valueOf(giftItem.mId));
            }
        } else {
            // KTV mode only needs a target. Non-KTV mode also requires preSendGift to return 0 and
            // forbids sending to oneself.
            if (isKtvMode && targetUid == -1) {
                ToastUtils.makeText(context, R.string.send_gift_error, 0).show();
                return;
            }
            if (!isKtvMode && (KMicJNI.preSendGift() != 0 || targetUid == -1)) {
                ToastUtils.makeText(context, R.string.no_insing, 0).show();
                return;
            }
            if (!isKtvMode && HSingApplication.getInstance().getUid() == targetUid) {
                ToastUtils.makeText(context, R.string.cannot_post_gift_to_self, 0).show();
                return;
            }
        }
        // Dismissed in onKtvGiftSent once the server answers.
        loadingDialog.show();
        // User info is fetched again only when the cached object belongs to a different uid. In
        // user or mic mode the fetched info is also published as the current user.
        if (targetUser == null || targetUser.getUid() != targetUid) {
            targetUser = KRoomJNI.fetchKRoomUserInfo(targetUid);
            if (isUserMode || isMicMode) {
                KRoomHandler.getInstance().setCurrentUserInfo(targetUser);
            }
        }
        // If no info exists for the uid, the selection is cleared and the dialog closed without
        // sending.
        if (targetUser == null) {
            clearSelection();
            dismiss();
            return;
        }
        KTVGiftInfo info = new KTVGiftInfo();
        info.to = targetUser;
        info.id = giftItem.mId;
        info.price = giftItem.mPrice;
        info.name = giftItem.mName;
        info.url = giftItem.mImage;
        info.num = giftCount;
        info.resource_idx = giftItem.resource_idx;
        info.resource_url = giftItem.resource_url;
        info.isFreeTicket = giftItem.isFreeTicket();
        info.ticket = giftItem.mTicket;
        // Stays 0 unless the gift comes from the pack.
        int bid = 0;
        if (giftItem instanceof PackGiftItem) {
            bid = ((PackGiftItem) giftItem).mBid;
        }
        if (isKtvMode) {
            GiftSender.getInstance().sendRadioGift(roomId, giftCount, targetUid, info, extraText, extraType, bid);
        } else {
            // Non-KTV rooms take the song and video from the current mic item.
            KMicItem mic = KMicJNI.fetchMicItem(KMicJNI.getCurItemId());
            GiftSender.getInstance().sendKtvGift(roomId, giftCount, mic.getSong(), targetUid, mic.getPropers().getVideo(),
                    info, extraText, extraType, extraText2, bid);
        }
        // Extras are used once: after a send with non-empty extraText, all three extras are reset.
        if (!TextUtils.isEmpty(extraText)) {
            extraText = "";
            extraType = 0;
            extraText2 = "";
        }
        int type = giftItem.type;
        // Type 1 closes the dialog. Type 2 keeps it open for repeat sends only when the count is
        // 1.
        if (type == 1) {
            dismiss();
            sendKey = "1";
        } else if (type == 2) {
            if (lastClickedId == R.id.bottom_layout_send_gift_tv) {
                sendKey = "" + System.currentTimeMillis() / 1000;
            }
            if (giftCount == 1) {
                setCountVisible(true);
                if (giftItem instanceof PackGiftItem) {
                    // Example: a pack item with mNum 1 drops to 0, so the repeat button is hidden
                    // and the dialog closed. With mNum 3 it drops to 2 and the pack page is
                    // refreshed.
                    if (--((PackGiftItem) giftItem).mNum <= 0) {
                        setCountVisible(false);
                        dismiss();
                    } else {
                        inputView.refreshPackPage();
                    }
                }
            } else {
                setCountVisible(false);
                dismiss();
            }
        }
    }

    /**
     * Returns to the normal layout: the repeat button is hidden and the bottom and count layouts
     * are shown.
     */
    public void resetView() {
        repeatSend.dismiss();
        bottomLayout.setVisibility(View.VISIBLE);
        countLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        // Stored before dispatch so sendGift can tell which control started the send.
        lastClickedId = v.getId();
        int id = v.getId();
        if (id == R.id.gift_input_repeat_send) {
            handleRepeatSend();
        } else if (id != R.id.gift_user_layout) {
            super.onClick(v);
        }
    }

    @Override
    public void onDismiss() {
        super.onDismiss();
        KRoom room = KRoomHandler.getInstance().getRoom();
        if (room != null && !room.isRadio()) {
            Analytics.reportEvent(100148);
        }
        // Leaving user mode restores the saved room-wide target. Leaving mic mode clears the
        // target and the ticket display.
        if (isUserMode) {
            setTargetUser(null);
        }
        if (isMicMode) {
            setMicUser(null);
            userLayout.setTickets(null, isFirstMic);
        }
        if (null != inputView) {
            // Stops the once-a-second page refresh started in showAtLocation.
            inputView.removeCallbacks(refreshTask);
        }
    }

    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        super.showAtLocation(parent, gravity, x, y);
        KRoom room = KRoomHandler.getInstance().getRoom();
        if (room != null && !room.isRadio()) {
            Analytics.reportEvent(100147);
        }
        resetView();
        // The page refresh loop runs only while a mic user is the target.
        if (isMicMode) {
            startRefreshLoop();
        }
        inputView.setBalance(UserInfoManager.getInstance().getCurrentUser().balance);
    }

    @Override
    public void onEvent(EventBus.EventMessage msg) {
        switch (msg.code) {
            case 6501: {
                if (msg.payloadH != null && msg.payloadI != null) {
                    // Event 6501 carries the count in payloadH and the gift in payloadI. If either
                    // is missing, the selection is cleared instead.
                    giftCount = (Integer)msg.payloadH;
                    giftItem = (FriendsSongMenuGiftItem) msg.payloadI;
                    resetView();
                } else {
                    clearSelection();
                }
                // In mic mode the ticket display is updated in both cases, including with a
                // cleared gift.
                if (isMicMode) {
                    userLayout.setTickets(giftItem, isFirstMic);
                }
            }
            break;
            default:
                break;
        }
    }

    @Override
    protected void initViews() {
        super.initViews();
        ((TextView) rootView.findViewById(R.id.gift_user_layout_send_tv)).setText(ResourceManager.getInstance().getString(R.string.send_to)); 
        ((TextView) rootView.findViewById(R.id.gift_user_layout_info_tv)).setText(ResourceManager.getInstance().getString(R.string.information));
        userLayout = (GiftUserLayout) rootView.findViewById(R.id.gift_user_layout);
        userLayout.setOnClickListener(this);
        repeatSend = (RepeatSend) rootView.findViewById(R.id.gift_input_repeat_send);
        countLayout = rootView.findViewById(R.id.bottom_layout_gift_count_dct);
        repeatSend.setOnClickListener(this);
        repeatSend.setOnCancleListener(new CancelCallback() {
            @Override
            public void onCancel() {
                countLayout.setVisibility(View.VISIBLE);
                bottomLayout.setVisibility(View.VISIBLE);
            }
        });
    }

    public void setCountVisible(boolean visible) {
        // Only true changes the views: the repeat button appears and the bottom and count layouts
        // are hidden. resetView or the cancel listener restores them.
        if (visible) {
            repeatSend.show();
            if (bottomLayout.getVisibility() == View.VISIBLE) {
                bottomLayout.setVisibility(View.GONE);
            }
            if (countLayout.getVisibility() == View.VISIBLE) {
                countLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onPause() {
        this.inputView.onPause();
    }

    @Override
    protected void onShow() {
        super.onShow();
        KRoom room = KRoomHandler.getInstance().getRoom();
        if (room != null && !room.isRadio()) {
            Analytics.reportEvent(100149);
        }
    }

    /**
     * A non-null user saves the current target as the previous one before replacing it. Two
     * non-null calls in a row therefore save the first user as previous.
     */
    public void setTargetUser(KRoomUserInfo user) {
        if (user != null) {
            isUserMode = true;
            previousUid = targetUid;
            previousTarget = targetUser;

            targetUser = user;
            targetUid = targetUser.getUid();

            KRoomHandler.getInstance().setCurrentUserInfo(targetUser);

            userLayout.setVisibility(View.VISIBLE);
            userLayout.setUserInfo(user);
        } else {
            isUserMode = false;
            targetUid = previousUid;
            targetUser = previousTarget;

            KRoomHandler.getInstance().setCurrentUserInfo(targetUser);
            userLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Unlike setTargetUser, clearing here sets the target to -1 and null instead of restoring an
     * earlier one.
     */
    public void setMicUser(KRoomUserInfo user) {
        if (user != null) {
            isMicMode = true;
            targetUser = user;
            targetUid = targetUser.getUid();
            KRoomHandler.getInstance().setCurrentUserInfo(targetUser);
            userLayout.setVisibility(View.VISIBLE);
            userLayout.setUserInfo(user);
            List<KMicItem> mics = KMicJNI.fetchPkMicItems();
            if (mics != null && !mics.isEmpty()) {
                // isFirstMic is true when the target holds the first PK mic slot. It is left
                // unchanged when the list is null or empty.
                isFirstMic = mics.get(0).getUid() == targetUid;
            }
        } else {
            isMicMode = false;
            targetUid = -1;
            targetUser = null;
            KRoomHandler.getInstance().setCurrentUserInfo(targetUser);
            userLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Pending gifts are dropped when the uid changes, so resends never go out for an old target.
     * While a user or mic target is active, the uid only replaces previousUid, which is restored
     * later.
     */
    public void setTargetUid(int uid) {
        if (isUserMode || isMicMode) {
            if (previousUid != uid) {
                synchronized (pendingGifts) {
                    pendingGifts.clear();
                }
            }
            previousUid = uid;
        } else {
            if (targetUid != uid) {
                synchronized (pendingGifts) {
                    pendingGifts.clear();
                }
            }
            targetUid = uid;
        }
    }

    public void setPkMode(boolean pkMode) {
        inputView.setPKMode(pkMode);
    }

    /**
     * Removes only the first entry with this session id. The break also ends the for-each right
     * after the removal, so iteration does not continue over the changed list.
     */
    public void removePendingGift(String sessionId) {
        synchronized (pendingGifts) {
            for (PendingGift pg: pendingGifts) {
                if (pg.sessionId.equals(sessionId)) {
                    pendingGifts.remove(pg);
                    break;
                }
            }
        }
    }

    @Override
    public void onKtvGiftSent(String content, KTVGiftInfo item) {
        // Dismissed first, so an empty or unparseable response still closes the loading dialog.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }

        if (content == null || content.isEmpty()) {
            return;
        }

        JSONObject json = null;
        try {
            json = new JSONObject(content);
        } catch (JSONException e2) {
            e2.printStackTrace();
        }
        if (json == null) {
            return;
        }

        // A failure needs both a non-empty error text and a non-zero code. Code 10022 opens the
        // recharge dialog, 20000 is ignored, and any other code shows the error text.
        if (!"".equals(ResponseParser.getResponseError(json))
                && ResponseParser.getResponseCode(json) != 0) {
            int code = ResponseParser.getResponseCode(json);
            if (code == 10022) {
                showRechargeDialog();
            } else if (code == 20000) {                        }
            else {
                String err = ResponseParser.getResponseError(json);
                ToastUtils.showText(context, err);
            }
        } else {
            // Fetched lazily once and used only for logging.
            if (myUserInfo == null) {
                myUserInfo = KRoomJNI.fetchKRoomUserInfo(HSingApplication.getInstance().getUid());
            }
            if (null != myUserInfo && null != item.to) {
                AppLogger.info("post ktv gift:", myUserInfo.getUid() + " " + item.to.getUid());
            } else {
                AppLogger.info("post ktv gift:", "mMyUserInfo " + (null == myUserInfo) + ", item.to " + (null == item.to));
            }
            // After a free-ticket gift, the PK ticket countdown is reset from the sender's own
            // properties.
            if (item.isFreeTicket) {
                int uid = KRoomJNI.getMyUid();
                KRoomUserInfo info = KRoomJNI.fetchKRoomUserInfo(uid);
                KRoomManager.getInstance().setCountdownRemaining((long) info.getPropers().getPk_ticket_countdown());
            }
            try {
                JSONObject respData = ResponseParser.getResponseData(json);
                // If sessionId is missing, the JSONException skips both storing and broadcasting
                // the gift.
                String sessionId = respData.getString("sessionId");
                // Stored with the current time so the timer broadcasts it again 3 to 6 seconds
                // later, unless removePendingGift drops it first.
                PendingGift pg = new PendingGift(sessionId, System.currentTimeMillis(), item, sendKey);
                synchronized (pendingGifts) {
                    pendingGifts.add(pg);
                }
                KRoomJNI.sendGift(item.id, "" + item.resource_idx, item.resource_url, item.price,
                                item.url, item.name, item.num, item.to.getUid(), item.to.getRole(),
                                item.to.getNick(), item.to.getName(), String.valueOf(item.ticket), sendKey, sessionId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Event 140 with success set is posted after every successful send.
            EventBus.EventMessage refreshUserMsg = new EventBus.EventMessage(140);
            refreshUserMsg.success = true;
            EventBus.getInstance().post(refreshUserMsg);

            if (inputView != null) {
                try {
                    JSONObject respDataObj = ResponseParser.getResponseData(json);
                    // The response gives coin as a string, parsed to int here, and walletBalance
                    // as a number.
                    int coin = Integer.parseInt(respDataObj.getString("coin"));
                    int balance = respDataObj.getInt("walletBalance");
                    inputView.updateBalance(coin, balance);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void setGiftExtras(String title, int extraType, String extraText) {
        // The title goes into extraText2. All three values are consumed by the next sendGift.
        this.extraText2 = title;
        this.extraType= extraType;
        this.extraText = extraText;
    }

    /**
     * Holds what the timer needs to broadcast a gift again: the session id, the send time in
     * milliseconds, the gift and its key.
     */
    class PendingGift {
        String sessionId;
        long sentAt;
        KTVGiftInfo giftInfo;
        String sendKey;

        public PendingGift(String id, long time, KTVGiftInfo info, String key) {
            sessionId = id;
            sentAt = time;
            giftInfo = info;
            sendKey = key;
        }
    }

    @Override
    public void onGiftSent(int giftId, JSONObject contribution, int listId, int listFrom, int personalRank) {

    }

    @Override
    public void onGiftListUpdated(ArrayList<FriendsSongMenuGiftItem> items, ArrayList<FriendsSongMenuGiftItem> topItems, int listId) {

    }

    @Override
    public void onGiftListLoaded(ArrayList<FriendsSongMenuGiftItem> items, ArrayList<FriendsSongMenuGiftItem> topItems, int topRank) {

    }

}
