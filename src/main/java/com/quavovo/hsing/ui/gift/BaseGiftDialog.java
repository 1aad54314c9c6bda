package com.quavovo.hsing.ui.gift;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;

import com.cwj.hsing.R;
import com.quavovo.hsing.dialog.ItemSelectListener;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.model.FriendsSongMenuGiftItem;
import com.quavovo.hsing.utils.ActivityNavigator;
import com.quavovo.hsing.utils.GiftSender;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.views.ConfirmDialog;
import com.quavovo.hsing.views.DialogHandle;
import com.quavovo.hsing.views.LoadingDialog;
import com.quavovo.hsing.views.ToastUtils;
import com.quavovo.hsing.views.card.BasePopupWindow;

/**
 * Bottom gift popup around a GiftInputLayout. The panel posts message 6501 with the chosen gift
 * and count; the send button hands them to sendGift() of the subclass, which sends them to its
 * room. The dialog stays a GiftSender listener while hidden, so a reply that arrives after it has
 * closed still reaches it; release() ends that.
 */
public abstract class BaseGiftDialog extends BasePopupWindow implements View.OnClickListener, EventBus.EventSubscriber, GiftSender.GiftListener {
    protected Activity context;
    protected View rootView;
    protected GiftInputLayout inputView;
    protected View bottomLayout;
    protected LoadingDialog loadingDialog;
    protected FriendsSongMenuGiftItem giftItem;
    protected int defaultCount = 1;
    protected int giftCount = defaultCount;
    private ConfirmDialog rechargeDialog;

    public BaseGiftDialog(Activity activity) {
        super(activity);
        context = activity;
        rootView = LayoutInflater.from(activity).inflate(R.layout.pop_room_gift, null);
        setContentView(rootView);
        loadingDialog = new LoadingDialog(activity);
        initViews();
        EventBus.getInstance().register(this, new int[]{6501});
        GiftSender.getInstance().addListener(this);
    }

    protected void initViews() {
        inputView = (GiftInputLayout) rootView.findViewById(R.id.gift_input_layout);
        inputView.setActivity(context);
        bottomLayout = rootView.findViewById(R.id.gift_input_bottom_layout);
        rootView.findViewById(R.id.bottom_layout_send_gift_tv).setOnClickListener(this);
    }

    /**
     * Sends giftCount of giftItem to the subclass's target.
     */
    public abstract void sendGift();

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.bottom_layout_send_gift_tv) {
            if (giftItem == null || giftCount <= 0) {
                ToastUtils.showText(context, ResourceManager.getInstance().getString(R.string.please_select_gift));
                return;
            }
            sendGift();
        }
    }

    protected void handleRepeatSend() {
        if (giftItem != null && giftCount > 0) {
            sendGift();
        }
    }

    public void clearSelection() {
        giftItem = null;
        giftCount = defaultCount;
        inputView.clearSelection();
    }

    /**
     * Shown when the server answers that the coins are not enough; offers the wallet.
     */
    protected void showRechargeDialog() {
        if (rechargeDialog == null) {
            rechargeDialog = new ConfirmDialog(context);
            rechargeDialog.setMessage(ResourceManager.getInstance().getString(R.string.error_10022));
            rechargeDialog.setNegativeButton(ResourceManager.getInstance().getString(R.string.cancel), new ItemSelectListener() {
                @Override
                public void onItemSelected(DialogHandle dialog, int position) {
                    dialog.dismiss();
                }
            });
            rechargeDialog.setPositiveButton(ResourceManager.getInstance().getString(R.string.go_to_charge), new ItemSelectListener() {
                @Override
                public void onItemSelected(DialogHandle dialog, int position) {
                    ActivityNavigator.openWallet(context);
                    dialog.dismiss();
                }
            });
        }
        rechargeDialog.show();
    }

    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        super.showAtLocation(parent, gravity, x, y);
        if (!isShowing()) {
            return;
        }
        inputView.setActivity(context);
        inputView.onResume();
        inputView.requestGiftData();
        onShow();
    }

    protected void onShow() {
    }

    protected void onPause() {
        inputView.onPause();
    }

    @Override
    public void onDismiss() {
        super.onDismiss();
        onPause();
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    /**
     * For a dialog that is no longer used: stops the replies and events.
     */
    public void release() {
        EventBus.getInstance().unregister(this);
        GiftSender.getInstance().removeListener(this);
        if (isShowing()) {
            dismiss();
        }
    }

    /**
     * The dialog shows no discount offers.
     */
    @Override
    public void onGiftPop(int salt, String sign, int giftId, int giveCoin) {
    }
}
