/*
 * Runs a prize-wheel screen: draw counts, countdown seconds, prices and the prize list come from
 * intent extras, and balances come from the user info cached by AvatarManager. Tapping go starts
 * the spin at once and calls AvatarApi for a free or paid draw. The result returns through
 * EventBus codes 6728 or 6729, which deduct the cost locally and steer the wheel to the prize
 * index. When the turn finishes, the reward layout plays the prize, then refreshes the bean or
 * energy counter. A self-reposting Handler counts leftTime down each second and restores maxCount
 * free draws when it reaches zero.
 */
package com.quavovo.hsing.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cwj.hsing.R;
import com.quavovo.hsing.dialog.ItemSelectListener;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.model.AvatarUserInfo;
import com.quavovo.hsing.model.Prize;
import com.quavovo.hsing.model.TurntableMsg;
import com.quavovo.hsing.utils.ActivityNavigator;
import com.quavovo.hsing.utils.ApiConfig;
import com.quavovo.hsing.utils.AvatarApi;
import com.quavovo.hsing.utils.AvatarManager;
import com.quavovo.hsing.utils.BitmapUtils;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.ScreenUtils;
import com.quavovo.hsing.utils.TimeFormatter;
import com.quavovo.hsing.views.AvatarRewardLayout;
import com.quavovo.hsing.views.ConfirmDialog;
import com.quavovo.hsing.views.DialogHandle;
import com.quavovo.hsing.views.MarqueeTextView;
import com.quavovo.hsing.views.ScrollNumberTextView;
import com.quavovo.hsing.views.ToastUtils;
import com.quavovo.hsing.views.TurntableView;

import java.util.ArrayList;
import java.util.Locale;

/**
 * 转盘
 */

public class AvatarTurntableActivity extends BasicActivity implements View.OnClickListener,
        EventBus.EventSubscriber, TurntableView.OnTurnFinishListener, AvatarRewardLayout.RewardEndListener {
    private ImageView backButton;
    private ImageView wardrobeView;
    private ImageView bgView;
    private RelativeLayout energyLayout;
    private RelativeLayout beanLayout;
    private RelativeLayout coinLayout;
    private ScrollNumberTextView energyText;
    private ScrollNumberTextView beanText;
    private TextView coinText;
    private AvatarRewardLayout rewardLayout;
    private MarqueeTextView carouselView;
    private TurntableView turntableView;
    private ImageView goView;
    private TextView refreshText;
    private ImageView lightView;
    private TextView drawText;

    /**
     * Decoded in initViews and recycled in onDestroy once the activity is gone.
     */
    private Bitmap bgBitmap;
    /**
     * Local copy whose energy and wallet balance are reduced in onEvent after each successful
     * draw, so the counters and the affordability checks in onClick stay in step without
     * refetching.
     */
    private AvatarUserInfo userInfo;

    private int userId;

    //剩余免费次数
    private int leftCount;
    /**
     * Value leftCount is reset to when the countdown ends; it is also shown in the refresh text.
     */
    private int maxCount;

    //单次抽奖消耗
    private int energyPrice;
    /**
     * Coins charged per draw once leftCount is 0; energyPrice is checked and deducted while free
     * draws remain.
     */
    private int coinPrice;

    /**
     * Seconds until free draws refill; decremented by one per countdown message and clamped at 0.
     */
    private int leftTime;
    private Handler countdownHandler;

    /**
     * Created lazily on first need and reused; only its message and positive button change per
     * call.
     */
    private ConfirmDialog tipDialog;

    private Drawable energyIcon;
    private Drawable coinIcon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Codes 6730, 6728 and 6729 are handled in onEvent; the subscription is removed in
        // onDestroy.
        EventBus.getInstance().register(this, new int[]{6730, 6728, 6729});
        setContentView(R.layout.activity_avatar_turntable);

        userId = getIntent().getIntExtra("extar_uid", 0);

        //刷新倒计时与免费次数
        leftTime = getIntent().getIntExtra("extar_left_time", 0);
        leftCount = getIntent().getIntExtra("extar_left_count", 0);
        maxCount = getIntent().getIntExtra("extar_max_count", 0);

        //单次抽奖消耗
        coinPrice = getIntent().getIntExtra("extar_coins", 0);
        energyPrice = getIntent().getIntExtra("extar_energy", 0);
        userInfo = AvatarManager.getUserInfo(userId);

        // Each message decrements leftTime and re-posts itself one second later while leftTime >
        // 0. For example, with leftTime 2 the first tick gives 1 and re-posts, and the second
        // gives 0, restores leftCount to maxCount and switches the button back to the energy
        // price. Because initViews always posts the first tick, a leftTime of 0 from the intent
        // refills free draws after one second.
        countdownHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                --leftTime;
                if(leftTime < 0) {
                    leftTime = 0;
                }
                String[] hms = TimeFormatter.splitHours(leftTime);
                // The countdown text is shown only while no free draws remain; otherwise the
                // free-count text stays.
                if(leftCount <= 0){
                    refreshText.setText(String.format(Locale.US, ResourceManager.getInstance().getString(R.string.time_refresh), hms[0] + ":" + hms[1] + ":" + hms[2], maxCount));
                }

                if (leftTime > 0) {
                    countdownHandler.sendEmptyMessageDelayed(0, 1000);
                }else{
                    //倒计时结束，免费次数恢复
                    leftCount = maxCount;
                    drawText.setText(String.format(Locale.US, ResourceManager.getInstance().getString(R.string.drwa_once), energyPrice));
                    drawText.setCompoundDrawables(energyIcon,null,null,null);
                    refreshText.setText(highlightText(String.format(Locale.US,ResourceManager.getInstance().getString(R.string.free_count),maxCount),maxCount+""));
                }
            }
        };
        // setCompoundDrawables draws using the drawable's own bounds, so both icons get a 13.3dp
        // square here before use.
        energyIcon = getResources().getDrawable(R.drawable.silhouette_vitality);
        energyIcon.setBounds(0,0,ScreenUtils.dipToPx(13.3f),ScreenUtils.dipToPx(13.3f));
        coinIcon = getResources().getDrawable(R.drawable.price);
        coinIcon.setBounds(0,0,ScreenUtils.dipToPx(13.3f),ScreenUtils.dipToPx(13.3f));
        // Must follow the Handler and icon setup, because initViews posts the first countdown tick
        // and places the icons on the button.
        initViews();
        // The reply arrives as event 6730 and fills the marquee.
        AvatarApi.getInstance().getWheelNews(userId);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        turntableView.release();
        rewardLayout.release();
        EventBus.getInstance().unregister(this);
        // Drops the pending tick so the re-posting countdown loop stops after the activity is
        // destroyed.
        countdownHandler.removeCallbacksAndMessages(null);
        countdownHandler = null;
        if (bgBitmap != null && !bgBitmap.isRecycled()) {
            bgBitmap.recycle();
            bgBitmap = null;
        }
    }

    private void initViews() {
        backButton = (ImageView) findViewById(R.id.avatar_turntable_back);
        backButton.setOnClickListener(backListener);
        wardrobeView = (ImageView) findViewById(R.id.avatar_turntable_wardrobe);
        bgBitmap = BitmapUtils.decodeSampledBitmap(getResources(), R.drawable.turntable_bg, null);
        bgView = (ImageView) findViewById(R.id.avatar_turntable_bg);
        bgView.setBackground(new BitmapDrawable(bgBitmap));

        energyLayout = (RelativeLayout) findViewById(R.id.avatar_turntable_energy_rl);
        beanLayout = (RelativeLayout) findViewById(R.id.avatar_turntable_bean_rl);
        coinLayout = (RelativeLayout) findViewById(R.id.avatar_turntable_coin_rl);
        energyText = (ScrollNumberTextView) findViewById(R.id.avatar_turntable_energy_tv);
        beanText = (ScrollNumberTextView) findViewById(R.id.avatar_turntable_bean_tv);
        coinText = (TextView) findViewById(R.id.avatar_turntable_coin_tv);

        carouselView = (MarqueeTextView) findViewById(R.id.avatar_turntable_carousel);

        turntableView = (TurntableView) findViewById(R.id.avatar_turntable);
        goView = (ImageView) findViewById(R.id.avatar_turntable_go);

        refreshText = (TextView) findViewById(R.id.avatar_turntable_time_refresh);

        drawText = (TextView) findViewById(R.id.avatar_turntable_draw_tv);
        // Placeholder text; one of the branches below always replaces it with a formatted price.
        drawText.setText(ResourceManager.getInstance().getString(R.string.drwa_once));
        lightView = (ImageView) findViewById(R.id.avatar_turntable_light);

        wardrobeView.setOnClickListener(this);
        energyLayout.setOnClickListener(this);
        coinLayout.setOnClickListener(this);
        goView.setOnClickListener(this);
        turntableView.setOnTurnFinishListener(this);
        // The extra must hold an ArrayList of Prize, or the cast fails.
        turntableView.setData((ArrayList<Prize>) getIntent().getSerializableExtra("extar_prize"));
        // leftCount picks the mode. When it is above 0, the button shows energyPrice and the
        // refresh line highlights the remaining count. At 0 or below, it shows coinPrice with the
        // refill countdown.
        if(leftCount > 0){
            drawText.setText(String.format(Locale.US, ResourceManager.getInstance().getString(R.string.drwa_once),energyPrice));
            drawText.setCompoundDrawables(energyIcon,null,null,null);
            refreshText.setText(highlightText(String.format(Locale.US,ResourceManager.getInstance().getString(R.string.free_count),leftCount),leftCount+""));
        }else{
            drawText.setText(String.format(Locale.US, ResourceManager.getInstance().getString(R.string.drwa_once),coinPrice));
            drawText.setCompoundDrawables(coinIcon,null,null,null);
            String[] hms = TimeFormatter.splitHours(leftTime);
            refreshText.setText(String.format(Locale.US, ResourceManager.getInstance().getString(R.string.time_refresh), hms[0] + ":" + hms[1] + ":" + hms[2], maxCount));
        }
        // Starts the countdown whichever mode was chosen.
        countdownHandler.sendEmptyMessageDelayed(0, 1000);

        // Initial values are set without animation; onRewardEnd later passes true to animate the
        // change.
        beanText.setNumber(String.valueOf(userInfo.getWallet().getBean()), 0, false);
        energyText.setNumber(String.valueOf(userInfo.getEnergy()), 0, false);
        coinText.setText(String.valueOf(userInfo.getWallet().getBalance()));

        // open flash lamp
        AnimationDrawable anim = (AnimationDrawable)lightView.getDrawable();
        anim.start();

        // The bean layout, energy layout and wardrobe view are handed to the reward layout, whose
        // end callback comes back through onRewardEnd.
        rewardLayout = (AvatarRewardLayout) findViewById(R.id.reward_rl);
        rewardLayout.setBeanView(beanLayout);
        rewardLayout.setEnergy(energyLayout);
        rewardLayout.setClothes(wardrobeView);
        rewardLayout.setRewardEndListener(this);
    }

    /**
     * Colours only the first occurrence of keystr. For "Free 3 times" with key "3", indexOf gives
     * 5, so the span covers 5 to 6. If keystr is absent, indexOf returns -1 and setSpan throws.
     */
    public SpannableString highlightText(String allstr, String keystr) {
        SpannableString redSpannable = new SpannableString(allstr);
        redSpannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.avatar_orange_red)), allstr.indexOf(keystr), allstr.indexOf(keystr) + keystr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return redSpannable;
    }

    @Override
    public void onBackPressed() {
        // While a reward is showing, back sends it to its target instead of leaving the screen.
        if(rewardLayout.getVisibility() == View.VISIBLE){
            rewardLayout.animateToTarget();
        }else{
            finish();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.avatar_turntable_wardrobe:
                Intent intent = new Intent(this, ClosetActivity.class);
                intent.putExtra("extra_uid", userId);
                startActivity(intent);
                break;
            case R.id.avatar_turntable_energy_rl:
                Intent intent2 = new Intent(this, BaseWebViewActivity.class);
                intent2.putExtra("base_webview_url", ApiConfig.ENERGY_PURCHASE_URL);
                intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent2);
                break;
            case R.id.avatar_turntable_coin_rl:
                ActivityNavigator.openWallet(this);
                break;
            case R.id.avatar_turntable_go:
                // Taps are ignored while the wheel is still turning.
                if(turntableView.isFinished()) {
                    // The wheel spins before the server answers; onEvent later either steers it to
                    // the prize with spinTo or stops it with cancelSpin.
                    if (leftCount > 0) {
                        if (userInfo.getEnergy() >= energyPrice) {
                            turntableView.startSpin();
                            AvatarApi.getInstance().spinWheelFree(userId);
                        } else {
                            // Type 0 makes the dialog offer the energy purchase page; type 1
                            // offers the wallet.
                            showNotEnoughDialog(R.string.energy_not_enough3, 0);
                        }
                    } else {
                        if (userInfo.getWallet().getBalance() >= coinPrice) {
                            turntableView.startSpin();
                            AvatarApi.getInstance().getWheelBill(userId);
                        } else {
                            showNotEnoughDialog(R.string.coin_not_enough2, 1);
                        }
                    }
                }
                break;
        }
    }

    @Override
    public void onTurnFinish(Prize prize) {
        // The reward is applied before the layout is shown, and the wheel rotation is reset for
        // the next draw.
        rewardLayout.applyReward(prize, userId);
        rewardLayout.show();
        turntableView.resetRotation();
    }

    private void showNotEnoughDialog(int messageId, final int type) {
        // The negative button only closes the dialog, so it is set once when the dialog is
        // created.
        if (tipDialog == null) {
            tipDialog = new ConfirmDialog(this);
            tipDialog.setMessageGravity(Gravity.CENTER);
            tipDialog.setNegativeButton(ResourceManager.getInstance().getString(R.string.i_think), new ItemSelectListener() {
                @Override
                public void onItemSelected(DialogHandle handle, int position) {
                    handle.cancel();
                }
            });
        }

        tipDialog.setMessage(ResourceManager.getInstance().getString(messageId));
        // The positive button is replaced on every call, so it matches whichever resource ran
        // short.
        if(type == 0) {
            tipDialog.setPositiveButton(ResourceManager.getInstance().getString(R.string.by_energy), new ItemSelectListener() {
                @Override
                public void onItemSelected(DialogHandle handle, int position) {
                    handle.cancel();
                    Intent intent = new Intent(AvatarTurntableActivity.this, BaseWebViewActivity.class);
                    intent.putExtra("base_webview_url", ApiConfig.ENERGY_PURCHASE_URL);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            });
        }else {
            tipDialog.setPositiveButton(ResourceManager.getInstance().getString(R.string.go_to_pay), new ItemSelectListener() {
                @Override
                public void onItemSelected(DialogHandle handle, int position) {
                    handle.cancel();
                    ActivityNavigator.openWallet(AvatarTurntableActivity.this);
                }
            });
        }
        tipDialog.show();
    }

    @Override
    public void onEvent(EventBus.EventMessage ev) {
        if (ev.success) {
            switch (ev.code) {
                case 6730:
                    // All winner lines are joined into one marquee string, separated by four
                    // spaces. The same "name*num" pieces go into a parallel array, one per
                    // message, and both are passed to the marquee.
                    ArrayList<TurntableMsg> msgList = (ArrayList<TurntableMsg>) ev.data;
                    String newstr="";
                    String[] strsped = new String[msgList.size()];
                    for (int i = 0; i < msgList.size(); i++) {
                        TurntableMsg turntableMsg = msgList.get(i);
                        newstr += String.format(Locale.US, ResourceManager.getInstance().getString(R.string.win_a_lottery), turntableMsg.getNick(), turntableMsg.getInfo().getName() + "*" + turntableMsg.getNum()) + "    ";
                        strsped[i] = turntableMsg.getInfo().getName() + "*" + turntableMsg.getNum();
                    }
                    carouselView.setText(newstr, strsped);
                    break;
                case 6728:
                    // A free-draw result deducts energyPrice locally, spins to the prize index and
                    // uses up one free draw.
                    userInfo.setEnergy(userInfo.getEnergy() - energyPrice);
                    energyText.setNumber(String.valueOf(userInfo.getEnergy()), 0, false);
                    Prize prize = (Prize) ev.data;
                    turntableView.spinTo(prize.getIndex());
                    leftCount--;
                    if(leftCount > 0){
                        refreshText.setText(highlightText(String.format(Locale.US,ResourceManager.getInstance().getString(R.string.free_count),leftCount),leftCount+""));
                    }else{
                        drawText.setText(String.format(Locale.US, ResourceManager.getInstance().getString(R.string.drwa_once),coinPrice));
                        drawText.setCompoundDrawables(coinIcon,null,null,null);
                        leftTime = (Integer) ev.extra;
                        String[] hms = TimeFormatter.splitHours(leftTime);
                        refreshText.setText(String.format(Locale.US, ResourceManager.getInstance().getString(R.string.time_refresh), hms[0] + ":" + hms[1] + ":" + hms[2], maxCount));
                        // Pending ticks are cleared first, so only one countdown chain runs after
                        // the restart.
                        countdownHandler.removeCallbacksAndMessages(null);
                        countdownHandler.sendEmptyMessageDelayed(0, 1000);
                    }
                    break;
                case 6729:
                    // A paid draw deducts coinPrice, leaves leftCount unchanged and steers the
                    // wheel to the first prize's index.
                    userInfo.getWallet().setBalance(userInfo.getWallet().getBalance() - coinPrice);
                    coinText.setText(String.valueOf(userInfo.getWallet().getBalance()));
                    ArrayList<Prize> prizes = (ArrayList<Prize>) ev.data;
                    turntableView.spinTo(prizes.get(0).getIndex());
                    break;
            }
        } else {
            // Any failed reply stops the pre-started spin, then shows the server message or a
            // generic error.
            turntableView.cancelSpin();
            if (!TextUtils.isEmpty(ev.errorMessage)) {
                ToastUtils.showText(this, ev.errorMessage);
            } else {
                ToastUtils.showText(this, ResourceManager.getInstance().getString(R.string.deal_error));
            }
        }
    }

    @Override
    public void onRewardEnd(Prize prize) {
        // 1: bean reward, 2: energy reward
        switch (prize.getType()) {
            case 1:
                // Animated (true), unlike the initial fill; prize types other than 1 and 2 change
                // no counter.
                beanText.setNumber(String.valueOf(userInfo.getWallet().getBean()), 0, true);
                break;
            case 2:
                energyText.setNumber(String.valueOf(userInfo.getEnergy()), 0, true);
                break;
        }
    }
}
