/*
 * Shows one clothing item in a dialog and lets the user buy it, open a friend picker to send it,
 * or confirm a send. Callers construct it with a mode and an openFrom value and may call
 * setPreviewType. Once the dialog has been created, they fill it through setClothes or setupSend;
 * both go through applyClothes, which stores the item and draws its name, grade, avatar and level
 * lock. Taps land in onClick, which checks the viewer's level and wallet and then shows a
 * ConfirmDialog. The ConfirmDialog calls back onBuyConfirm, or a listener set in confirmSend, to
 * reach AvatarApi. Dismissals post an EventBus message with code -101 unless a click already
 * handled it, and release() unregisters from EventBus and releases the ConfirmDialog.
 */
package com.quavovo.hsing.views;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.activity.AvatarFriendsActivity;
import com.quavovo.hsing.dialog.ItemSelectListener;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.model.AvatarConfig;
import com.quavovo.hsing.model.AvatarFriendsItem;
import com.quavovo.hsing.model.AvatarUserInfo;
import com.quavovo.hsing.model.Clothes;
import com.quavovo.hsing.room.ConfirmDialog;
import com.quavovo.hsing.utils.ActivityNavigator;
import com.quavovo.hsing.utils.AvatarApi;
import com.quavovo.hsing.utils.AvatarManager;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.ScreenUtils;

import java.util.ArrayList;
import java.util.Locale;

public class AvatarClothesDialog extends Dialog implements View.OnClickListener, ConfirmDialog.BillListener, EventBus.EventSubscriber {

    private Activity activity;

    private RelativeLayout cancelLayout;

    private android.widget.TextView clothesNameView;
    private ImageView gradeView;
    private ImageView avatarView;
    private ProgressBar fashionBar;
    private android.widget.TextView fashionValueView;
    private ProgressBar rareBar;
    private android.widget.TextView rareValueView;
    private android.widget.TextView remainDaysView;
    private android.widget.TextView priceView;

    private TextView descView;
    private View blankView;
    private TextView buyView;

    /**
     * Set by onClick before any dismiss so that dismiss() skips its own -101 post. It is never
     * reset, so once any button has been tapped, later dismissals of this instance post nothing
     * from dismiss().
     */
    private boolean clicked = false;

    private TextView sendClothesView;

    /**
     * Selects the layout. setClothes handles 1 (buy button shown) and 2 (buy hidden, blank view
     * shown), and setupSend works only in mode 3.
     */
    private int mode;
    private Clothes clothes;
    /**
     * Set by setClothes. It picks the buy label and, together with a nonzero leftTime, the re-buy
     * confirmation text.
     */
    private boolean owned;

    private RelativeLayout buyAndSendLayout;
    private RelativeLayout sureSendLayout;
    private TextView sureSendView;

    private RelativeLayout avatarShadowLayout;
    private TextView lockRankView;

    //该弹窗现在属于发送mode
    private boolean sendMode;
    /**
     * Created in onCreate with this dialog as its BillListener. Until then it is null and every
     * confirm prompt below is skipped.
     */
    private ConfirmDialog confirmDialog;

    /**
     * Profile whose level and gender gate buying, sending and the lock overlay. Wallet checks
     * instead read the current uid's info from AvatarManager.
     */
    private AvatarUserInfo userInfo;
    private AvatarFriendsItem friendItem;
    /**
     * Compared against 0, 1 and 2. A value of 1 is passed to buyClothes as true, 0 routes
     * sure-send through confirmSend, and 2 routes it to compoundMaterialFor.
     */
    private int openFrom;
    public AvatarClothesDialog(Activity activity, int mode, int openFrom, AvatarUserInfo userInfo) {
        super(activity, R.style.dialog);
        this.activity = activity;
        this.mode = mode;
        this.openFrom = openFrom;
        this.userInfo = userInfo;

        // Taps outside the dialog do not close it, so it closes only through the back key, a
        // button or dismiss().
        this.setCanceledOnTouchOutside(false);
        // This registration lasts until release() is called; dismissing the dialog does not
        // unregister it.
        EventBus.getInstance().register(this, new int[]{6731});
    }


    @Override
    public Activity getHostActivity() {
        // ConfirmDialog gets its host Activity through this BillListener method.
        return activity;
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Taps set clicked first, so this post only happens for dismissals not started by onClick,
        // such as the back key or a caller's dismiss().
        if (!clicked) {
            EventBus.getInstance().post(new EventBus.EventMessage(-101));
        }
    }

    @Override
    public void onDialogHidden() {

    }

    @Override
    public void onSendConfirm() {

    }

    @Override
    public void onBuyConfirm() {

        // The purchase API takes a list, so the single shown item is wrapped, and openFrom == 1
        // becomes the boolean flag.
        ArrayList<Clothes> clothesArrayList = new ArrayList<Clothes>();
        clothesArrayList.add(clothes);

        AvatarApi.getInstance().buyClothes(clothesArrayList, openFrom == 1);
    }

    @Override
    public void onClick(View v) {
        // Must come before any dismiss() below so that dismiss() does not post -101 itself.
        // Branches that need the post make it explicitly.
        clicked = true;
        switch (v.getId()) {
            case R.id.dialog_cancel:
                EventBus.getInstance().post(new EventBus.EventMessage(-101));
                dismiss();
                return;
            case R.id.dialog_buy_clothes:
                // The detail dialog closes first; any prompt that follows is the separate
                // ConfirmDialog.
                dismiss();
                // The level check uses the userInfo passed at construction. The wallet check below
                // uses a fresh lookup by the app's current uid, stored in a local that shadows the
                // field.
                boolean cannotBuy = userInfo.getLevel() < clothes.userLevel;
                if (cannotBuy) {
                    ToastUtils.showTextRes(HSingApplication.getInstance(), R.string.unlocked_clothes_nonsupport_buy);
                } else {
                    int coin = 0;
                    int bean = 0;
                    // Only one currency is charged. For a bean item priced 50, bean = 50 and coin
                    // = 0, so enough only needs 50 <= the bean balance.
                    if (clothes.priceType == Clothes.PRICE_TYPE_BEAN) {
                        bean = clothes.price;
                    } else {
                        coin = clothes.price;
                    }
                    AvatarUserInfo userInfo = AvatarManager.getUserInfo(HSingApplication.getInstance().getUid());
                    boolean enough = coin <= userInfo.getWallet().getBalance() && bean <= userInfo.getWallet().getBean();
                    if (enough) {
                        String msg = null;
                        // An owned item with time left gets the continue-buying prompt instead of
                        // the priced one; with leftTime == 0 it falls through to the price
                        // message.
                        if (owned && clothes.leftTime != 0) {
                            msg = ResourceManager.getInstance().getString(R.string.you_have_buied_sure_continue);
                        } else {
                            if (coin > 0) {
                                msg = String.format(Locale.US, ResourceManager.getInstance().getString(R.string.buy_clothes_money_enough_d), clothes.price);
                            } else {
                                msg = String.format(Locale.US, ResourceManager.getInstance().getString(R.string.buy_clothes_money_enough_d_bean), clothes.price);
                            }
                        }

                        if (confirmDialog != null) {
                            confirmDialog.show(msg, ResourceManager.getInstance().getString(R.string.i_think), R.string.buy_clothes);
                        }
                    } else {
                        String msg = null;
                        boolean isMoneyEnough = false;
                        if (coin > 0) {
                            msg = String.format(Locale.US, ResourceManager.getInstance().getString(R.string.buy_clothes_money_no_enough_d), clothes.price);
                        } else {
                            // True whenever the item is bean-priced; the flag is handed to
                            // ConfirmDialog as is.
                            isMoneyEnough = true;
                            msg = String.format(Locale.US, ResourceManager.getInstance().getString(R.string.buy_clothes_money_no_enough_d_bean), clothes.price);
                        }

                        if (confirmDialog != null) {
                            confirmDialog.show(msg, ResourceManager.getInstance().getString(R.string.i_think), isMoneyEnough);
                        }
                    }
                }
                return;
            case R.id.dialog_send_clothes:
                dismiss();
                // sendMode comes from setPreviewType. Without it, the tap opens the friend picker
                // with this item instead of a send confirmation.
                if (sendMode) {
                    if (confirmSend()) {
                        // Both a true and a false result end at the return below, so no -101 post
                        // follows a send made in send mode.
                        return;
                    }

                } else {
                    // Posted here because clicked is already set, so the dismiss() above stayed
                    // quiet.
                    EventBus.getInstance().post(new EventBus.EventMessage(-101));

                    Intent intent = new Intent(activity, AvatarFriendsActivity.class);
                    intent.putExtra("extra_clothes_which_sended", clothes);
                    intent.putExtra("extra_open_from", 0);
                    ActivityNavigator.startActivitySafely(activity, intent);
                }
                return;
            case R.id.dialog_sure_send:
                dismiss();
                // openFrom 0 goes through the same level and wallet checks as sending. A value of
                // 2 skips them and calls compoundMaterialFor with the friend set by setupSend or
                // setFriendItem, and any other value just falls through to the post below.
                if (openFrom == 0) {
                    if (confirmSend()) {
                        return;
                    }
                } else if (openFrom == 2) {
                    AvatarApi.getInstance().compoundMaterialFor(friendItem.mUserInfo, clothes);
                }
                break;
        }

        // Reached from sure-send when confirmSend returned false or openFrom was not 0. The post
        // is explicit because clicked now keeps dismiss() quiet.
        EventBus.getInstance().post(new EventBus.EventMessage(-101));
        dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before content is set, so this has to precede
        // setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_buy_clothes);

        // Built before the views are bound so that every click path can reach it; it is not shown
        // here.
        confirmDialog = new ConfirmDialog(AvatarClothesDialog.this);
        // Views are found only here, so setClothes and setupSend must run after onCreate, or the
        // layouts they touch are still null.
        bindViews();
        bindClickListeners();
    }

    private void bindViews() {
        cancelLayout = (RelativeLayout) findViewById(R.id.dialog_cancel);
        clothesNameView = (TextView) findViewById(R.id.dialog_clothes_name);
        avatarView = (ImageView) findViewById(R.id.dialog_avatar);
        gradeView = (ImageView) findViewById(R.id.dialog_grade);
        fashionBar = (ProgressBar) findViewById(R.id.dialog_clothes_fashion_bar);
        fashionValueView = (TextView) findViewById(R.id.dialog_clothes_fashion_value);
        rareBar = (ProgressBar) findViewById(R.id.dialog_clothes_rare_bar);
        rareValueView = (TextView) findViewById(R.id.dialog_clothes_rare_value);
        remainDaysView = (TextView) findViewById(R.id.dialog_remain_day);
        priceView = (TextView) findViewById(R.id.dialog_price);
        descView = (TextView) findViewById(R.id.dialog_clothes_desc);
        blankView = findViewById(R.id.blank_view);
        buyView = (TextView) findViewById(R.id.dialog_buy_clothes);
        sendClothesView = (TextView) findViewById(R.id.dialog_send_clothes);
        sendClothesView.setText(ResourceManager.getInstance().getString(R.string.send_clothes_to_friends));
        sureSendView = (TextView) findViewById(R.id.dialog_sure_send);
        sureSendView.setText(ResourceManager.getInstance().getString(R.string.sure_send_clothes_to_friends));
        buyAndSendLayout = (RelativeLayout) findViewById(R.id.buy_and_send_rl);
        sureSendLayout = (RelativeLayout) findViewById(R.id.sure_send_rl);

        avatarShadowLayout = (RelativeLayout) findViewById(R.id.dialog_avatar_rl_shadow);
        lockRankView = (TextView) findViewById(R.id.dialog_lock_rank);
    }

    private void bindClickListeners() {
        // Each tap target routes to onClick, and a view missing from the layout is left unbound.
        if (cancelLayout != null) {
            cancelLayout.setOnClickListener(this);
        }

        if (buyView != null) {
            buyView.setOnClickListener(this);
        }

        if (sendClothesView != null) {
            sendClothesView.setOnClickListener(this);
        }

        if (sureSendView != null) {
            sureSendView.setOnClickListener(this);
        }
    }

    @Override
    public void show() {
        super.show();
    }

    @Override
    public void onEvent(EventBus.EventMessage event) {
        int msgType = event.code;
    }

    /**
     * Changes mode after construction. Call it before setClothes or setupSend, since they read
     * mode.
     */
    public void setPreviewType(int mode, boolean sendMode) {
        this.mode = mode;
        this.sendMode = sendMode;
    }

    /**
     * Pairs with the register call in the constructor, since dismiss() does not unregister.
     */
    public void release() {
        EventBus.getInstance().unregister(this);
        if (confirmDialog != null) {
            confirmDialog.release();
        }
    }

    /**
     * Checks level and wallet for a gift and shows the matching toast or prompt. It returns true
     * when one was shown, and false only when confirmDialog is still null.
     */
    private boolean confirmSend() {

        // As in the buy path, the level comes from the field and the wallet from a fresh lookup by
        // the current uid.
        boolean cannotSend = userInfo.getLevel() < clothes.userLevel;
        if (cannotSend) {
            ToastUtils.showTextRes(HSingApplication.getInstance(), R.string.send_clothes_contain_unlocked_2);
            return true;
        } else {
            int coin = 0;
            int bean = 0;
            if (clothes.priceType == Clothes.PRICE_TYPE_BEAN) {
                bean = clothes.price;
            } else {
                coin = clothes.price;
            }
            AvatarUserInfo userInfo = AvatarManager.getUserInfo(HSingApplication.getInstance().getUid());
            boolean enough = coin <= userInfo.getWallet().getBalance() && bean <= userInfo.getWallet().getBean();
            if (enough) {
                    String msg = null;
                    // This branch formats the charged amount (bean or coin), while the not-enough
                    // branch formats clothes.price. Both equal the price in the charged currency.
                    if (clothes.priceType == Clothes.PRICE_TYPE_BEAN) {
                        msg = String.format(Locale.US, ResourceManager.getInstance().getString(R.string.send_clothes_money_enough_d_bean), bean);
                    } else {
                        msg = String.format(Locale.US, ResourceManager.getInstance().getString(R.string.send_clothes_money_enough_d), coin);
                    }
                    if (confirmDialog != null) {
                        // The gift is sent only when the user picks in the prompt. friendItem must
                        // be set by then, since its mUserInfo is read inside the listener.
                        confirmDialog.show(msg, ResourceManager.getInstance().getString(R.string.i_know), R.string.send_avatar, new ItemSelectListener() {
                            @Override
                            public void onItemSelected(DialogHandle handle, int which) {
                                ArrayList<Clothes> clothesArrayList = new ArrayList<Clothes>();
                                clothesArrayList.add(clothes);
                                AvatarApi.getInstance().giftClothes(friendItem.mUserInfo, clothesArrayList);
                            }
                        });
                        return true;
                    }
            } else {
                String msg = null;
                boolean isMoneyEnough = false;
                if (coin > 0) {
                    msg = String.format(Locale.US, ResourceManager.getInstance().getString(R.string.send_clothes_money_no_enough_d), clothes.price);
                } else {
                    isMoneyEnough = true;
                    msg = String.format(Locale.US, ResourceManager.getInstance().getString(R.string.send_clothes_money_no_enough_d_bean), clothes.price);
                }

                if (confirmDialog != null) {
                    confirmDialog.show(msg, ResourceManager.getInstance().getString(R.string.i_know), isMoneyEnough);
                    return true;
                }
            }

        }
        return false;
    }

    public void setFriendItem(AvatarFriendsItem friendItem) {
        this.friendItem = friendItem;
    }

    //赠送
    public void setupSend(Clothes clothes, AvatarFriendsItem friendItem) {
        // Only mode 3 supports sending; in any other mode the dialog is left untouched.
        if (mode != 3) {
            return;
        }

        // A null item returns before friendItem is stored, so any previous friend is kept.
        if (clothes == null) {
            return;
        } else {
            this.friendItem = friendItem;
        }

        // Swaps the buy/send row for the single confirm-send row.
        buyAndSendLayout.setVisibility(View.GONE);
        sureSendLayout.setVisibility(View.VISIBLE);

        applyClothes(clothes);

        if (descView != null) {
            AvatarConfig.Config config = AvatarManager.findConfig(clothes.gender, clothes.type);
            // Reads this.clothes, which applyClothes has just set, and the config's type name;
            // friendItem must be non-null here.
            String desc = String.format(Locale.US, ResourceManager.getInstance().getString(R.string.send_clothes_desc_s), this.friendItem.mUserInfo.nick, this.clothes.name, config.getType_name());
            descView.setText(desc);
        }
    }

    private void bindClothesDetails(Clothes clothes) {
        // The config for the item's gender and type supplies the maximums that scale both bars.
        AvatarConfig.Config config = AvatarManager.findConfig(clothes.gender, clothes.type);
        if (fashionBar != null) {
            fashionBar.setProgress(clothes.fashionValue);
            fashionBar.setMax(config.getMax_fashion_value());
        }
        if (fashionValueView != null) {
            fashionValueView.setText(String.valueOf(clothes.fashionValue));
        }
        if (rareBar != null) {
            rareBar.setProgress(clothes.rareValue);
            rareBar.setMax(config.getMax_rare_value());
        }
        if (rareValueView != null) {
            rareValueView.setText(String.valueOf(clothes.rareValue));
        }
        if (remainDaysView != null) {
            remainDaysView.setText(String.format(Locale.US, ResourceManager.getInstance().getString(R.string.valid_day_d), clothes.validDays));
        }
        if (priceView != null) {
            priceView.setText(String.valueOf(clothes.price));
            Drawable imgPrice = null;
            if (clothes.priceType == Clothes.PRICE_TYPE_BEAN) {
                imgPrice = HSingApplication.getInstance().getResources().getDrawable(R.drawable.market_bean_l);
            } else {
                imgPrice = HSingApplication.getInstance().getResources().getDrawable(R.drawable.price);
            }
            // Compound drawables need explicit bounds; the price icon is fixed at 13.33dp square.
            imgPrice.setBounds(0, 0, ScreenUtils.dipToPx(activity, 13.33f), ScreenUtils.dipToPx(activity, 13.33f));
            // Relative drawables from API 17 keep the icon on the start side in right-to-left
            // layouts.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                priceView.setCompoundDrawablesRelative(imgPrice, null, null, null);
            else
                priceView.setCompoundDrawables(imgPrice, null, null, null);

            priceView.setCompoundDrawablePadding(ScreenUtils.dipToPx(2.0f));
        }
    }

    public void setClothes(Clothes clothes, boolean owned) {
        // A null item changes nothing, not even owned.
        if (clothes == null) {
            return;
        } else {
            this.owned = owned;
        }
        applyClothes(clothes);

        // Mode 1 shows the buy button, labelled by ownership. Mode 2 shows the details without it,
        // and other modes only get what applyClothes draws.
        if (mode == 1) {
            buyAndSendLayout.setVisibility(View.VISIBLE);
            sureSendLayout.setVisibility(View.GONE);
            bindClothesDetails(clothes);

            buyView.setVisibility(View.VISIBLE);
            blankView.setVisibility(View.GONE);

            if (buyView != null) {
                if (owned) {
                    buyView.setText(ResourceManager.getInstance().getString(R.string.already_own));
                } else {
                    buyView.setText(ResourceManager.getInstance().getString(R.string.buy_clothes));
                }

            }
        } else if (mode == 2) {
            buyAndSendLayout.setVisibility(View.VISIBLE);
            sureSendLayout.setVisibility(View.GONE);
            bindClothesDetails(clothes);

            buyView.setVisibility(View.GONE);
            blankView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stores the item for the click handlers and draws the parts every mode shares.
     */
    private void applyClothes(Clothes clothes) {
        this.clothes = clothes;
        if (clothesNameView != null) {
            clothesNameView.setText(clothes.name);
        }

        if (gradeView != null) {
            // Levels 1 to 5 map to grades S through D; any other value leaves the previous
            // background in place.
            switch (clothes.level) {
                case 1:
                    // 获取标识图片
                    gradeView.setBackgroundResource(R.drawable.grade_s);
                    break;
                case 2:
                    // 获取标识图片
                    gradeView.setBackgroundResource(R.drawable.grade_a);
                    break;
                case 3:
                    // 获取标识图片
                    gradeView.setBackgroundResource(R.drawable.grade_b);
                    break;
                case 4:
                    // 获取标识图片
                    gradeView.setBackgroundResource(R.drawable.grade_c);
                    break;
                case 5:
                    //d图片
                    gradeView.setBackgroundResource(R.drawable.grade_d);
                    break;

            }
        }

        if (avatarView != null) {
            avatarView.setImageBitmap(AvatarManager.loadMiddleAvatar(clothes.id));
        }

        // The lock overlay appears only when the viewer is below the item's level and has the
        // item's gender. With no userInfo, the overlay is left as it was.
        if (avatarShadowLayout != null && userInfo != null) {
            boolean cannotBuy = userInfo.getLevel() < clothes.userLevel;
            if (cannotBuy && userInfo.getGender() == clothes.gender) {
                lockRankView.setText(String.format(Locale.US, ResourceManager.getInstance().getString(R.string.unlock_rank_d), clothes.userLevel));
                avatarShadowLayout.setVisibility(View.VISIBLE);
            } else {
                avatarShadowLayout.setVisibility(View.GONE);
            }
        }

    }
}
