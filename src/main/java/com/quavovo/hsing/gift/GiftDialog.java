/*
 * A gift-sending dialog built on KtvGiftDialog for the room whose id the native GRoomJNI layer
 * reports when the dialog is constructed. sendGift rejects gifts to the current user, shows a
 * loading dialog, picks a sendKey by gift type and calls GRoomJNI.sendGift, either directly or
 * through startRefreshLoop. The reply comes back through onKtvGiftSent, which parses it as JSON,
 * pushes the new balances to the inherited listener on success and shows a recharge prompt or an
 * error toast otherwise. Many overrides, including onEvent, onClick, release and onDismiss, only
 * defer to the superclass, and three GiftListener callbacks have empty bodies.
 */
package com.quavovo.hsing.gift;

import JNI.pack.GRoomJNI;

import android.app.Activity;
import android.view.View;
import android.widget.Toast;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.event.EventBus.EventMessage;
import com.quavovo.hsing.event.EventBus.EventSubscriber;
import com.quavovo.hsing.model.FriendsSongMenuGiftItem;
import com.quavovo.hsing.model.KTVGiftInfo;
import com.quavovo.hsing.utils.GiftManager.GiftListener;
import com.quavovo.hsing.utils.ResponseParser;
import com.quavovo.hsing.utils.http.ApiClient;
import com.quavovo.hsing.views.LoadingDialog2;
import com.quavovo.hsing.views.StyledToast;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class GiftDialog extends KtvGiftDialog implements View.OnClickListener, EventSubscriber, GiftListener {

    public GiftDialog(Activity context) {
        // The room id is read once here, so the dialog stays bound to the room that is current at
        // construction.
        super(context, GRoomJNI.fetchGRoomInfo().getRoomId(), false);
        GiftSession.start();
        listener.setType(3);
    }

    @Override
    public void onEvent(EventMessage evt) {
        switch (evt.code) {
        }
        super.onEvent(evt);
    }

    @Override
    protected void initViews() {
        super.initViews();
        // Runs after the superclass has built the views, so each initViews starts the inherited
        // count at defaultCount.
        count = defaultCount;
    }

    @Override
    public void release() {
        super.release();
    }

    @Override
    public void onGiftListLoaded(ArrayList<FriendsSongMenuGiftItem> giftList, ArrayList<FriendsSongMenuGiftItem> giftList2, int giftCount) {

    }

    @Override
    public void onGiftListUpdated(ArrayList<FriendsSongMenuGiftItem> giftList, ArrayList<FriendsSongMenuGiftItem> giftList2, int giftCount) {

    }

    @Override
    public void onGiftSent(int code, JSONObject result, int count, int quantity, int msgTime) {

    }

    @Override
    public void sendGift() {
        // This check runs before the loading dialog appears, so a rejected self-gift leaves no
        // spinner behind.
        if (HSingApplication.getInstance().getUid() == targetUid) {
            StyledToast.makeText(context, R.string.cannot_post_gift_to_self, Toast.LENGTH_SHORT).show();
            return;
        }
        // Both the type 1 and type 2 branches end by dismissing this, directly or through
        // startRefreshLoop.
        LoadingDialog2.show(context);
        switch (selectedGift.type) {
            case 1:
                sendKey = 1 + "";
                startRefreshLoop();
                break;
            case 2:
                // A new key is made only when the last click came from the send button; other
                // clicks reuse the previous sendKey. The key is in whole seconds, so a click at
                // 12,345 ms gives "12".
                if (lastClickedId == R.id.bottom_layout_send_gift_tv) {
                    sendKey = "" + System.currentTimeMillis() / 1000L;
                }
                setCountVisible(giftCount == 1);
                if (giftCount != 1) {
                    startRefreshLoop();
                } else {
                    // A single gift is sent directly and the boolean returned by sendGift is
                    // ignored here, unlike in startRefreshLoop.
                    GRoomJNI.sendGift(selectedGift.mId, selectedGift.mPrice, selectedGift.mImage, selectedGift.mName,
                            String.valueOf(selectedGift.resource_idx), giftCount, targetUser.getUid(), HSingApplication.getInstance().getToken(), sendKey);
                    LoadingDialog2.dismiss();
                }
                break;
            default:
                break;
        }
    }

    public void startRefreshLoop() {
        boolean timeout = GRoomJNI.sendGift(selectedGift.mId, selectedGift.mPrice, selectedGift.mImage, selectedGift.mName,
                String.valueOf(selectedGift.resource_idx), giftCount, targetUser.getUid(), HSingApplication.getInstance().getToken(), sendKey);
        // A true result from sendGift closes the whole dialog, while false closes only the loading
        // dialog.
        if (timeout) {
            this.dismiss();
        } else {
            LoadingDialog2.dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        }
        super.onClick(v);
    }

    @Override
    public void onDismiss() {
        super.onDismiss();
    }

    @Override
    public void onKtvGiftSent(String queueName, KTVGiftInfo gift) {
        // The inherited loadingDialog is cleared before any validation, so even an empty or
        // unparsable reply removes it.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        if (queueName == null || queueName.isEmpty()) {
            return;
        }
        JSONObject result = null;
        try {
            // The queueName argument is the reply text itself. A parse failure leaves result null
            // and the method returns silently.
            result = new JSONObject(queueName);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        if (result == null) {
            return;
        }
        // Either an empty error string or a code of 0 is enough to count the reply as a success.
        if ("".equals(ResponseParser.getResponseError(result)) || ResponseParser.getResponseCode(result) == 0) {
            JSONObject data = ResponseParser.getResponseData(result);
            try {
                if (data.has("charmAdd")) {
                    data.getInt("charmAdd");
                }
                if (listener != null) {
                    // coin arrives as a string and goes through Integer.parseInt, while
                    // walletBalance is read directly as an int.
                    listener.updateBalance(Integer.parseInt(data.getString("coin")), data.getInt("walletBalance"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            int errCode = ResponseParser.getResponseCode(result);
            // Code 10022 opens the recharge prompt and 20000 shows nothing. Any other code is
            // mapped to a message by ApiClient and toasted.
            if (errCode == 10022) {
                showRecharge();
            } else if (errCode != 20000) {
                String error = ApiClient.getErrorMessage(ResponseParser.getResponseCode(result));
                StyledToast.showText(context, error);
            }
        }
    }
}
