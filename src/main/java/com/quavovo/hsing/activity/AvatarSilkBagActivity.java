/*
 * Shows a silk bag screen for the user given by extra_uid: up to four reward bubbles, a countdown
 * until the bag can be taken, and buttons to take or steal, speed up, refresh and view rewards.
 * onCreate reads the starting state from intent extras and subscribes to six EventBus codes. It
 * then builds the views in isActivityAlive, fills the bubbles in leftQuickUpdate and requests the
 * dynamic messages. Button taps check local state such as leftTime, leftQuick, energy and coin,
 * then show a loading dialog and call AvatarApi; onEvent hides the dialog and updates fields and
 * views from each reply. timerHandler drives both the one-second countdown and the delayed bubble
 * shakes, and onDestroy clears it.
 */
package com.quavovo.hsing.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.dialog.ItemSelectListener;
import com.quavovo.hsing.dialog.SilkBagDialog;
import com.quavovo.hsing.dialog.SilkBagExplainDialog;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.model.AvatarUserInfo;
import com.quavovo.hsing.model.Material;
import com.quavovo.hsing.model.MyOwnMaterial;
import com.quavovo.hsing.model.SilkBag;
import com.quavovo.hsing.model.UserInfo;
import com.quavovo.hsing.utils.ApiConfig;
import com.quavovo.hsing.utils.AvatarApi;
import com.quavovo.hsing.utils.AvatarManager;
import com.quavovo.hsing.utils.ColorSpanUtils;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.ScreenUtils;
import com.quavovo.hsing.utils.UserInfoManager;
import com.quavovo.hsing.utils.TimeFormatter;
import com.quavovo.hsing.views.ConfirmDialog;
import com.quavovo.hsing.views.DialogHandle;
import com.quavovo.hsing.views.LoadingDialog2;
import com.quavovo.hsing.views.SilkBagBubbleLayout;
import com.quavovo.hsing.views.SilkBagMsgView;
import com.quavovo.hsing.views.SilkBagScrollView;
import com.quavovo.hsing.views.ToastUtils;

import java.util.ArrayList;
import java.util.Locale;

public class AvatarSilkBagActivity extends BasicActivity implements
        View.OnClickListener, EventBus.EventSubscriber, Animation.AnimationListener {
    private ImageView backButton;
    private View barView;
    private ImageView explainButton;
    private RelativeLayout refreshLayout;
    private ImageView reviewRewardButton;
    private TextView speedText;
    private TextView packetText;
    private TextView costText;
    private TextView speedCostText;
    private TextView packetCostText;

    private TextView packetMsgText;

    /**
     * silkBags must hold at most four entries, because leftQuickUpdate writes bubble i for bag i.
     */
    private SilkBagBubbleLayout[] bubbles = new SilkBagBubbleLayout[4];
    private int[] bubbleIds = new int[]{R.id.bubble_1, R.id.bubble_2, R.id.bubble_3, R.id.bubble_4};

    private SilkBagDialog ownBagDialog;
    private SilkBagDialog otherBagDialog;
    private SilkBagExplainDialog explainDialog;
    private ConfirmDialog energyDialog;

    private int uid;
    private ArrayList<SilkBag> silkBags;
    /**
     * Seconds left until the bag can be taken. timerHandler counts it down once per 1000 ms and
     * floors it at 0.
     */
    private int leftTime;
    /**
     * Speed-ups left; the speed button refuses when this is 0 or less, and reply 6719 replaces it.
     */
    private int leftQuick;
    /**
     * Set once the viewer has stolen from this bag, either from the extra or from reply 6724;
     * while it is true, the take button shows the ever_stole toast.
     */
    private boolean everStolen;
    /**
     * Coins needed to refresh. The value is shown in costText and subtracted from the local
     * balance after a successful refresh.
     */
    private int refreshPrice;
    /**
     * Chosen from the owner's cached gender: gender 0 picks R.string.her and any other value picks
     * R.string.he. It is formatted into the texts for other users' bags and into the ever_stole
     * toast.
     */
    private String pronoun;
    private SilkBagMsgView msgView;

    private ImageView starView1;
    private ImageView starView2;
    private Animation starAnim1;
    private Animation starAnim2;
    private Handler timerHandler;

    private SilkBagScrollView scrollView;
    /**
     * Scroll fraction set by the color listener; scrollY 50 over height 200 gives 0.25.
     */
    private float colorRatio;

    // Draws the icon vertically centered on the text line
    public class IconSpan extends ImageSpan {
        public IconSpan(Drawable drawable, int verticalAlignment) {
            super(drawable, verticalAlignment);
        }

        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end,
                         float x, int top, int y, int bottom, Paint paint) {
            Drawable d = getDrawable();
            Paint.FontMetricsInt fm = paint.getFontMetricsInt();
            // Takes the midpoint between ascent and descent around baseline y, then subtracts half
            // the drawable height. With y 100, ascent -30, descent 8 and a 20 px drawable: (108 +
            // 70) / 2 - 10 = 79, so the icon spans 79..99 around the text center 89.
            int transY = (y + fm.descent + y + fm.ascent) / 2
                    - d.getBounds().bottom / 2;

            // Save and restore keep the translate from carrying over into later drawing on the
            // same canvas.
            canvas.save();
            canvas.translate(x, transY);
            d.draw(canvas);
            canvas.restore();
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Subscribes before any request is sent, so the getDynamicMsg reply requested at the end
        // of onCreate can be delivered.
        EventBus.getInstance().register(this, new int[]{6718, 6719, 6720, 6721, 6724, 6726});
        setContentView(R.layout.activity_avatar_silkbag2);
        // Created in onCreate, so it runs on the main thread. Each message decrements leftTime by
        // one, redraws the countdown text and posts the next message one second later, until
        // leftTime reaches 0.
        timerHandler = new Handler(){

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                --leftTime;
                // The floor covers a tick that arrives with leftTime already at 0, for example
                // after a speed-up cut it to 0.
                if (leftTime < 0){
                    leftTime = 0;
                }
                // splitHours must return at least three parts, because indexes 0 to 2 are read and
                // joined with colons into the get_packet_msg format.
                String[] strs = TimeFormatter.splitHours(leftTime);
                packetMsgText.setText(String.format(Locale.US, ResourceManager.getInstance().getString(R.string.get_packet_msg), strs[0]+ ":" + strs[1] + ":" + strs[2]));
                // Stopping at 0 ends the loop. Case 6720 starts it again once a new wait arrives.
                if (leftTime > 0){
                    timerHandler.sendEmptyMessageDelayed(0, 1000);
                }
            }
        };

        // Flag 1 is the dialog used for own-bag results through showBags; flag 0 is the one used
        // for a single stolen bag through showBag.
        ownBagDialog = new SilkBagDialog(this, 1);
        otherBagDialog = new SilkBagDialog(this, 0);
        explainDialog = new SilkBagExplainDialog(this, R.string.silkbag_explain, R.string.silkbag_explain2);
        // uid defaults to 0 when the extra is absent. It picks whose bag is shown and decides
        // between takeBag and stealBag.
        uid = getIntent().getIntExtra("extra_uid", 0);
        // Must be present: leftQuickUpdate, registerLogoutReceiver and onEvent iterate it without
        // a null check.
        silkBags = (ArrayList<SilkBag>) getIntent().getSerializableExtra("extra_silkbags");
        leftTime = getIntent().getIntExtra("extra_left_time", 0);
        leftQuick = getIntent().getIntExtra("extra_left_quick", 0);
        everStolen = getIntent().getBooleanExtra("extra_everstole", false);
        refreshPrice = getIntent().getIntExtra("extra_refresh_price", 0);
        if (AvatarManager.getUserInfo(uid).getGender() == 0){
            pronoun = ResourceManager.getInstance().getString(R.string.her);
        } else {
            pronoun = ResourceManager.getInstance().getString(R.string.he);
        }

        // Views must exist before leftQuickUpdate, which writes into bubbles. The call also relies
        // on timerHandler, created above.
        isActivityAlive();
        leftQuickUpdate();
        // The reply arrives as event 6721 and fills msgView.
        AvatarApi.getInstance().getDynamicMsg(uid, 0, 6);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getInstance().unregister(this);
        // Removing all callbacks stops both the countdown and any pending bubble-shake runnables
        // from running after the activity is gone.
        timerHandler.removeCallbacksAndMessages(null);
        timerHandler = null;
    }

    /**
     * Returns true when no bag has getGet() equal to 0, meaning every bag is marked taken; an
     * empty list also gives true. The take button then shows the completion dialog instead of
     * sending a request.
     */
    private boolean registerLogoutReceiver() {
        boolean allStolen = true;
        for (SilkBag silkBag: silkBags) {
            if (silkBag.getGet() == 0){
                allStolen = false;
                break;
            }
        }
        return allStolen;
    }

    /**
     * Looks up and configures every view, starts the star and bubble animations, fills the cost
     * texts and posts the first countdown tick. When uid is not the logged-in user, it switches
     * texts to the pronoun form and hides refresh and rewards.
     */
    private void isActivityAlive() {

        ((TextView)findViewById(R.id.cost_tip)).setText(ResourceManager.getInstance().getString(R.string.cost_tip));
        ((TextView)findViewById(R.id.tv_add_speed_msg)).setText(ResourceManager.getInstance().getString(R.string.add_speed_msg));

        barView = findViewById(R.id.bar_view);
        barView.setBackgroundColor(ColorSpanUtils.blendemiColor(0, 100, 0xffffff, 0xffffffff));
        backButton = (ImageView)findViewById(R.id.avatar_silkbag_back);
        backButton.setOnClickListener(backListener);
        explainButton = (ImageView)findViewById(R.id.avatar_silkbag_explain);
        refreshLayout = (RelativeLayout)findViewById(R.id.avatar_silkbag_refresh);
        reviewRewardButton = (ImageView)findViewById(R.id.avatar_silkbag_review_reward);
        speedText = (TextView) findViewById(R.id.avatar_silkbag_speed);
        speedText.setText(ResourceManager.getInstance().getString(R.string.add_speed_new));
        packetText = (TextView) findViewById(R.id.avatar_silkbag_get_packet);
        packetText.setText(ResourceManager.getInstance().getString(R.string.get_packet_new));
        speedCostText = (TextView)findViewById(R.id.avatar_silkbag_speed_cost);
        packetCostText = (TextView)findViewById(R.id.avatar_silkbag_get_packet_cost);
        packetMsgText = (TextView)findViewById(R.id.avatar_silkbag_get_packet_msg);

        msgView = (SilkBagMsgView)findViewById(R.id.avatar_silkbag_msg);

        starView1 = (ImageView) findViewById(R.id.anim_star_1);
        starView2 = (ImageView) findViewById(R.id.anim_star_2);
        // Both stars load the same animation resource but get separate Animation objects, so
        // onAnimationEnd can tell by identity which one finished.
        starAnim1 = AnimationUtils.loadAnimation(HSingApplication.getInstance(), R.anim.light_in_and_out);
        starAnim2 = AnimationUtils.loadAnimation(HSingApplication.getInstance(), R.anim.light_in_and_out);
        starAnim1.setAnimationListener(this);
        starAnim2.setAnimationListener(this);
        // Only the first star starts here; onAnimationEnd then alternates between the two stars
        // with no end.
        starView1.startAnimation(starAnim1);


        costText = (TextView)findViewById(R.id.cost_tv);
        scrollView = (SilkBagScrollView)findViewById(R.id.scrollview);
        scrollView.setOnColorChangeListener(new SilkBagScrollView.OnColorChangeListener() {
            @Override
            public void onColorChange(int scrollY, int height) {
                // The same scrollY and height pair drives the bar color blend on the next line.
                colorRatio = 1.0f * scrollY / height;
                barView.setBackgroundColor(ColorSpanUtils.blendemiColor(scrollY, height, 0xffffff, 0xff7c7bf7));
            }
        });

        RelativeLayout.LayoutParams params;
        // Each bubble gets fixed dp margins. Bubble 0 shakes at once and bubbles 1 to 3 start 200,
        // 400 and 600 ms later (i * 200), which staggers the motion.
        for (int i = 0; i < 4; i++) {
            bubbles[i] = (SilkBagBubbleLayout)findViewById(bubbleIds[i]);
            switch (i){
                case 0:
                    params = (RelativeLayout.LayoutParams) bubbles[0].getLayoutParams();
                    params.leftMargin = ScreenUtils.dipToPx(84.67f);
                    params.topMargin = ScreenUtils.dipToPx(94.67f);
                    bubbles[0].setLayoutParams(params);
                    bubbles[0].requestLayout();
                    bubbles[0].startShake();
                    break;
                case 1:
                    params = (RelativeLayout.LayoutParams)bubbles[1].getLayoutParams();
                    params.leftMargin = ScreenUtils.dipToPx(218.67f);
                    params.topMargin = ScreenUtils.dipToPx(94.67f);
                    bubbles[1].setLayoutParams(params);
                    bubbles[1].requestLayout();
                    // Posted through timerHandler, so the removeCallbacksAndMessages call in
                    // onDestroy also cancels a shake that is still pending.
                    timerHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            bubbles[1].startShake();
                        }
                    }, i * 200);
                    break;
                case 2:
                    params = (RelativeLayout.LayoutParams)bubbles[2].getLayoutParams();
                    params.leftMargin = ScreenUtils.dipToPx(31.33f);
                    params.topMargin = ScreenUtils.dipToPx(190.67f);
                    bubbles[2].setLayoutParams(params);
                    bubbles[2].requestLayout();
                    timerHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            bubbles[2].startShake();
                        }
                    }, i * 200);
                    break;
                case 3:
                    params = (RelativeLayout.LayoutParams)bubbles[3].getLayoutParams();
                    params.leftMargin = ScreenUtils.dipToPx(268f);
                    params.topMargin = ScreenUtils.dipToPx(190.67f);
                    bubbles[3].setLayoutParams(params);
                    bubbles[3].requestLayout();
                    timerHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            bubbles[3].startShake();
                        }
                    }, i * 200);
                    break;
            }

        }

        explainButton.setOnClickListener(this);
        refreshLayout.setOnClickListener(this);
        reviewRewardButton.setOnClickListener(this);
        speedText.setOnClickListener(this);
        packetText.setOnClickListener(this);

        // Shows the refresh price from the extras, which is 0 when the extra is missing.
        costText.setText(String.valueOf(refreshPrice));
        // createIconText needs the string to contain "image"; that word is covered by the bean or
        // energy icon.
        speedCostText.setText(createIconText(ResourceManager.getInstance().getString(R.string.add_speed), R.drawable.package_bean));
        packetCostText.setText(createIconText(ResourceManager.getInstance().getString(R.string.get_packet), R.drawable.package_energy));

        String[] strs = TimeFormatter.splitHours(leftTime);
        packetMsgText.setText(String.format(Locale.US, ResourceManager.getInstance().getString(R.string.get_packet_msg), strs[0]+ ":" + strs[1] + ":" + strs[2]));
        // First tick of the countdown loop handled by timerHandler.
        timerHandler.sendEmptyMessageDelayed(0, 1000);

        // For another user's bag, the action texts take the pronoun, and the refresh and reward
        // buttons are hidden, so those two actions are offered only on one's own bag.
        if (uid != HSingApplication.getInstance().getUid()) {
            speedText.setText(String.format(Locale.US,ResourceManager.getInstance().getString(R.string.add_speed2), pronoun));
            packetText.setText(String.format(Locale.US, ResourceManager.getInstance().getString(R.string.get_packet2), pronoun));
            refreshLayout.setVisibility(View.GONE);
            reviewRewardButton.setVisibility(View.GONE);
        }
    }

    /**
     * Fills bubble i from bag i. Id 10000 uses ic_silkbag_bean with the beans string, and 10001
     * uses ic_silkbag_ex with the ex string. Any other id shows the material's avatar bitmap and
     * its name followed by "x" and the count, so findMaterial must resolve that id. Bubbles past
     * the list size keep their previous content.
     */
    private void leftQuickUpdate(){
        for (int i = 0; i < silkBags.size(); i++) {
            SilkBag silkBag = silkBags.get(i);
            if (silkBag.getId() == 10000){
                bubbles[i].setImage(R.drawable.ic_silkbag_bean);
                bubbles[i].setNum(String.format(Locale.US, ResourceManager.getInstance().getString(R.string.beans), silkBag.getNum()));
            } else if (silkBag.getId() == 10001){
                bubbles[i].setImage(R.drawable.ic_silkbag_ex);
                bubbles[i].setNum(String.format(Locale.US, ResourceManager.getInstance().getString(R.string.ex), silkBag.getNum()));
            } else {
                Bitmap bitmap = AvatarManager.loadMaterialAvatar(silkBag.getId());
                bubbles[i].setImage(bitmap);
                bubbles[i].setNum(AvatarManager.findMaterial(silkBag.getId()).getName() + "x" + silkBag.getNum());
            }
        }
    }

    /**
     * Builds one ConfirmDialog the first time and reconfigures it on each call. Type 0 shows two
     * buttons: dismiss, or open the energy shop page in BaseWebViewActivity. Any other type shows
     * one button with the silkbag_charge_complete message.
     */
    private void showEnergyDialog(int type){
        if (energyDialog == null) {
            energyDialog = new ConfirmDialog(this);
            energyDialog.setMessageGravity(Gravity.CENTER);
        }
        if (type == 0) {
            energyDialog.showTwoButtons();
            energyDialog.setLeftButton(ResourceManager.getInstance().getString(R.string.i_think), new ItemSelectListener() {
                @Override
                public void onItemSelected(DialogHandle window, int idx) {
                    window.cancel();

                }
            });
            energyDialog.setMessage(ResourceManager.getInstance().getString(R.string.energy_not_enough2));
            energyDialog.setRightButton(ResourceManager.getInstance().getString(R.string.by_energy), new ItemSelectListener() {
                @Override
                public void onItemSelected(DialogHandle window, int idx) {
                    window.cancel();
                    Intent intent = new Intent(AvatarSilkBagActivity.this, BaseWebViewActivity.class);
                    intent.putExtra("base_webview_url", ApiConfig.ENERGY_SHOP_URL);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            });
        } else {
            energyDialog.showOneButton();
            energyDialog.setMessage(ResourceManager.getInstance().getString(R.string.silkbag_charge_complete));
            energyDialog.setRightButton(ResourceManager.getInstance().getString(R.string.i_know), new ItemSelectListener() {
                @Override
                public void onItemSelected(DialogHandle window, int idx) {
                    window.cancel();
                }
            });
        }
        energyDialog.show();
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Identity checks against the two Animation objects make the stars take turns: the end of
        // one starts the other.
        if (animation == starAnim1) {
            starView1.clearAnimation();
            starView2.startAnimation(starAnim2);
        } else if (animation == starAnim2) {
            starView2.clearAnimation();
            starView1.startAnimation(starAnim1);
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.avatar_silkbag_explain:
                if (!explainDialog.isShowing()) {
                    explainDialog.show();
                }
                break;
            case R.id.avatar_silkbag_get_packet:
                // Checks run in this order: countdown still running, already stolen, energy below
                // 2, every bag taken. Only after all of them pass is a request sent: takeBag for
                // one's own uid, or stealBag for another.
                AvatarUserInfo userInfo = AvatarManager.getUserInfo(HSingApplication.getInstance().getUid());
                if (leftTime > 0){
                    ToastUtils.showText(this, ResourceManager.getInstance().getString(R.string.can_not_get_silkbag));
                    return;
                }
                if (everStolen){
                    ToastUtils.showText(this, String.format(Locale.US, ResourceManager.getInstance().getString(R.string.ever_stole), pronoun));
                    return ;
                }
                // 2 matches the energy that onEvent subtracts after a successful take (6720) or
                // steal (6724).
                if (userInfo.getEnergy() < 2){
                    showEnergyDialog(0);
                    return;
                }

                if (registerLogoutReceiver()){
                    showEnergyDialog(1);
                    return;
                }
                LoadingDialog2.showLoading(this);
                if (uid == HSingApplication.getInstance().getUid()){
                    AvatarApi.getInstance().takeBag();
                } else {
                    AvatarApi.getInstance().stealBag(uid);
                }
                break;
            case R.id.avatar_silkbag_review_reward:
                LoadingDialog2.showLoading(this);
                AvatarApi.getInstance().getBagList();
                break;
            case R.id.avatar_silkbag_refresh:
                // Refresh needs a logged-in user with coin at least refreshPrice and a wait still
                // running; once leftTime is 0, refresh is refused.
                UserInfo userInfo1 = UserInfoManager.getInstance().getCurrentUser();
                if (userInfo1 == null || userInfo1.coin < refreshPrice){
                    ToastUtils.showText(this, ResourceManager.getInstance().getString(R.string.not_enough_bean));
                    return;
                }
                if (leftTime <= 0){
                    ToastUtils.showText(this, ResourceManager.getInstance().getString(R.string.silkbag_ripe));
                    return;
                }
                LoadingDialog2.showLoading(this);
                AvatarApi.getInstance().refreshBag();
                break;
            case R.id.avatar_silkbag_speed:
                UserInfo userInfo2 = UserInfoManager.getInstance().getCurrentUser();
                // 5 coins is checked here, and case 6719 subtracts the same 5 locally. Checks run
                // coin first, then leftQuick, then leftTime.
                if (userInfo2 == null || userInfo2.coin < 5){
                    ToastUtils.showText(this, ResourceManager.getInstance().getString(R.string.not_enough_bean));
                    return;
                }
                if (leftQuick <= 0){
                    ToastUtils.showText(this, ResourceManager.getInstance().getString(R.string.quick_times_over));
                    return;
                }
                if (leftTime <= 0){
                    ToastUtils.showText(this, ResourceManager.getInstance().getString(R.string.silkbag_ripe2));
                    return;
                }
                LoadingDialog2.showLoading(this);
                AvatarApi.getInstance().quickSilkBag(uid);

                break;
        }
    }

    @Override
    public void onEvent(EventBus.EventMessage message) {
        // Hidden on every reply, whether or not a loading dialog was shown for that request.
        LoadingDialog2.hideLoading();
        if (message.success) {
            switch (message.code) {
                case 6718:
                    // The local coin balance is lowered by the price the refresh used; data
                    // holds the new bag list.
                    UserInfoManager.getInstance().getCurrentUser().coin -= refreshPrice;
                    silkBags = (ArrayList<SilkBag>) message.data;
                    // Redraws the bubbles for the new list; leftTime and the timer are left as
                    // they were.
                    leftQuickUpdate();
                    break;
                case 6719:
                    // Requests the message feed again; its reply comes back as 6721.
                    AvatarApi.getInstance().getDynamicMsg(uid, 0, 6);
                    UserInfoManager.getInstance().getCurrentUser().coin -= 5;
                    ToastUtils.showText(this, ResourceManager.getInstance().getString(R.string.quick_success));
                    leftQuick = (Integer) message.data;
                    // Each speed-up takes 300 s off the wait with a floor of 0; 200 s left becomes
                    // 0. data holds the remaining speed-ups.
                    leftTime -= 300;
                    if (leftTime < 0) {
                        leftTime = 0;
                    }
                    break;
                case 6720:
                    // Own bag taken. data holds the rewards shown, extra the new bags,
                    // arg the new wait and intArg the new speed-up count.
                    AvatarManager.getUserInfo(uid).setBag_ready(false);
                    // 减少体力
                    AvatarManager.getUserInfo(uid).setEnergy(AvatarManager.getUserInfo(uid).getEnergy() - 2);
                    ArrayList<SilkBag> rSilkBags = (ArrayList<SilkBag>) message.data;
                    ownBagDialog.showBags(rSilkBags);
                    silkBags = (ArrayList<SilkBag>) message.extra;
                    leftTime = (Integer) message.arg;
                    leftQuick = (Integer) message.intArg;
                    String[] strs = TimeFormatter.splitHours(leftTime);
                    packetMsgText.setText(String.format(Locale.US, ResourceManager.getInstance().getString(R.string.get_packet_msg), strs[0]+ ":" + strs[1] + ":" + strs[2]));
                    // Clearing all callbacks before posting again keeps exactly one countdown loop
                    // running. It also drops any bubble-shake runnables still pending.
                    timerHandler.removeCallbacksAndMessages(null);
                    timerHandler.sendEmptyMessageDelayed(0, 1000);

                    leftQuickUpdate();

                    break;
                case 6721:
                    ArrayList msgs = (ArrayList) message.data;
                    msgView.setMessages(msgs, uid);
                    break;
                case 6724:
                    AvatarApi.getInstance().getDynamicMsg(uid, 0, 6);
                    // A successful steal returns a material id. The first bag with that id is
                    // marked taken, the logged-in user's energy drops by 2, and everStolen blocks
                    // further attempts. When no bag matches, only the feed request above happens.
                    int material_id = (Integer) message.data;
                    for (SilkBag silkBag : silkBags) {
                        if (silkBag.getId() == material_id) {
                            AvatarManager.getUserInfo(HSingApplication.getInstance().getUid()).setEnergy(AvatarManager.getUserInfo(HSingApplication.getInstance().getUid()).getEnergy() - 2);
                            otherBagDialog.showBag(silkBag);
                            silkBag.setGet(1);
                            leftQuickUpdate();
                            everStolen = true;
                            break;
                        }
                    }

                    break;
                case 6726:
                    // Builds the list for AvatarMaterialActivity: one entry with id 10000 per bean
                    // amount, one with id 10001 per ex amount, then every configured material with
                    // count 0. For example, beans [5, 10], ex [3] and two materials give five
                    // entries.
                    ArrayList<Integer> beanNums = (ArrayList<Integer>) message.data;
                    ArrayList<Integer> exNums = (ArrayList<Integer>) message.extra;
                    ArrayList<Material> materials = AvatarManager.getConfig().getMaterials();
                    ArrayList<MyOwnMaterial> datas = new ArrayList<>();
                    for (Integer num : beanNums) {
                        MyOwnMaterial bagMaterial = new MyOwnMaterial();
                        bagMaterial.mMaterialId = 10000;
                        bagMaterial.mNum = num;
                        datas.add(bagMaterial);
                    }
                    for (Integer num : exNums) {
                        MyOwnMaterial bagMaterial = new MyOwnMaterial();
                        bagMaterial.mMaterialId = 10001;
                        bagMaterial.mNum = num;
                        datas.add(bagMaterial);
                    }
                    for (Material material : materials){
                        MyOwnMaterial bagMaterial = new MyOwnMaterial();
                        bagMaterial.mMaterialId = material.getId();
                        bagMaterial.mNum = 0;
                        datas.add(bagMaterial);
                    }
                    Intent intent = new Intent(this, AvatarMaterialActivity.class);
                    intent.putExtra("extar_materials", datas);
                    intent.putExtra("extar_type", 1);
                    startActivity(intent);
                    break;
            }
        } else if (message.errorMessage == null
                || message.errorMessage.equals("")) {
            ToastUtils.showText(this, ResourceManager.getInstance().getString(R.string.deal_error));
        } else {
            // Result 20002 on a steal reply is handled as the bag being empty: every bag is marked
            // taken and the completion dialog is shown instead of the error text.
            if (message.resultCode == 20002
                    && message.code == 6724) {
                showEnergyDialog(1);
                for (SilkBag silkBag:silkBags) {
                    silkBag.setGet(1);
                }
                leftQuickUpdate();
            } else {
                ToastUtils.showText(this, message.errorMessage);
            }
        }
    }

    private SpannableString createIconText(String tips, int resId) {
        // Bounds are set before the span is created because IconSpan.draw uses getBounds().bottom
        // to center the icon.
        Drawable drawable = getResources().getDrawable(resId);
        // 设置图片的大小
        drawable.setBounds(0, 0, ScreenUtils.dipToPx(13.3f),
                ScreenUtils.dipToPx(13.3f));
        // 初始化SpannableString对象
        SpannableString spannableString = new SpannableString(tips);
        // 创建基于图片的ImageSpan对象
        IconSpan span = new IconSpan(drawable,
                DynamicDrawableSpan.ALIGN_BASELINE);
        // Covers the 5 chars of the first "image"; for "Cost image 5" the span is 5..10. The
        // ALIGN_BASELINE flag is not read by IconSpan.draw, which computes its own vertical
        // position.
        spannableString.setSpan(span, tips.indexOf("image"),
                tips.indexOf("image") + 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return spannableString;
    }
}
