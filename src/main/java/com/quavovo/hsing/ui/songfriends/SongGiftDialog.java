/*
 * Implements the base gift panel's hooks for one song-circle work. onEvent keeps the current
 * selection in giftCount and giftItem. sendGift reads that selection, builds the info string and
 * hands it to GiftSender. onGiftSent handles the reply and closes the loading dialog that sendGift
 * opened. The selection event must arrive before a send for the chosen gift and count to be used.
 */
package com.quavovo.hsing.ui.songfriends;

import android.app.Activity;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.model.FriendsSongMenuGiftItem;
import com.quavovo.hsing.model.KTVGiftInfo;
import com.quavovo.hsing.model.PackGiftItem;
import com.quavovo.hsing.model.SongFriendsCircleItem;
import com.quavovo.hsing.ui.gift.BaseGiftDialog;
import com.quavovo.hsing.utils.GiftSender;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.UserInfoManager;
import com.quavovo.hsing.views.ToastUtils;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * The work page's gift panel (gift type 0, the free flower first): the chosen gift and count go to
 * the work through GiftSender, SendFlower for the flower and SendGift for the others, with the
 * "qty::name::songName::songId::toUid::price::isVip" string GiftSender reads back.
 */
public class SongGiftDialog extends BaseGiftDialog {
    /**
     * The receiving work: its mUid is the receiver, and its mSong supplies the song id and name
     * for every send.
     */
    private final SongFriendsCircleItem item;

    public SongGiftDialog(Activity activity, SongFriendsCircleItem item) {
        super(activity);
        this.item = item;
    }

    @Override
    public void sendGift() {
        // This check runs before the loading dialog is shown, so a refused self-gift leaves no
        // spinner open.
        if (item.mUid == HSingApplication.getInstance().getUid()) {
            ToastUtils.showText(context, ResourceManager.getInstance().getString(R.string.cannot_post_gift_to_self));
            return;
        }
        // Example: 3 of "Rose" at price 10, not VIP, to song 42 by uid 1001, gives
        // "3::Rose::SongName::42::1001::10::false".
        String info = giftCount + "::" + giftItem.mName + "::" + item.mSong.getSongName() + "::" + item.mSong.getSongId()
                + "::" + item.mUid + "::" + giftItem.mPrice + "::" + giftItem.isVip;
        // Only onGiftSent dismisses this, so it stays visible until GiftSender reports back.
        loadingDialog.show();
        // Id 0 goes to sendFlower, which takes no gift id and no bag entry.
        if (giftItem.mId == 0) {
            GiftSender.getInstance().sendFlower(item.mSong.getSongId(), giftCount, info);
        } else {
            // A backpack gift is sent by its bag entry, as KtvGiftDialog does.
            int bid = giftItem instanceof PackGiftItem ? ((PackGiftItem) giftItem).mBid : 0;
            // bid is 0 for any gift that is not a PackGiftItem.
            GiftSender.getInstance().sendGift(item.mSong.getSongId(), giftCount, giftItem.mId, info, bid);
        }
    }

    @Override
    public void onEvent(EventBus.EventMessage msg) {
        // Events with any other code leave the selection unchanged.
        if (msg.code == 6501) {
            // Both payloads are cast without a type check, so they must be an Integer and a
            // FriendsSongMenuGiftItem. If either is null, the selection is cleared instead.
            if (msg.payloadH != null && msg.payloadI != null) {
                giftCount = (Integer) msg.payloadH;
                giftItem = (FriendsSongMenuGiftItem) msg.payloadI;
            } else {
                clearSelection();
            }
        }
    }

    /** The reply: the balance left is shown; too few coins offers the wallet. */
    @Override
    public void onGiftSent(int errorCode, JSONObject responseData, int count, int totalPrice, int flowerCount) {
        // The spinner is dismissed for every error code, before the code is checked.
        loadingDialog.dismiss();
        if (errorCode == 0) {
            // Without a "balance" field, the stored balance stays as it was, but the dialog still
            // closes.
            if (responseData != null && responseData.has("balance")) {
                UserInfoManager.getInstance().getCurrentUser().balance = responseData.optInt("balance");
                inputView.setBalance(UserInfoManager.getInstance().getCurrentUser().balance);
            }
            dismiss();
        } else if (errorCode == 10022) {
            showRechargeDialog();
        }
    }

    @Override
    protected void onShow() {
        // This shows the cached balance, the same field that onGiftSent updates after a send.
        inputView.setBalance(UserInfoManager.getInstance().getCurrentUser().balance);
    }

    @Override
    public void onKtvGiftSent(String response, KTVGiftInfo giftInfo) {
    }

    @Override
    public void onGiftListUpdated(ArrayList<FriendsSongMenuGiftItem> payableGifts, ArrayList<FriendsSongMenuGiftItem> nobleGifts, int type) {
    }

    @Override
    public void onGiftListLoaded(ArrayList<FriendsSongMenuGiftItem> payableGifts, ArrayList<FriendsSongMenuGiftItem> nobleGifts, int type) {
    }
}
