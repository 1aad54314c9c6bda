/*
 * Shows a floating gift announcement bar that moves between an idle pill, a full banner that
 * slides in, and a collapsed banner with a seconds countdown, and opens the gift-sending dialog
 * when any of them is tapped. showGift stores the gift details, colours the banners by giftType
 * and starts a once-per-second countdown through the view's Handler. Unless it is told to jump
 * straight to the collapsed banner, it slides the full banner in and schedules its collapse. A tap
 * records the tapped view id in pendingViewId, shows a loading dialog and asks GiftSender for the
 * gift list; the onGiftListUpdated callback then opens ScreenControlDialog, or a ten-second
 * timeout gives up with a toast. When the countdown reaches zero the view returns to the idle
 * pill, and release stops all queued work and unregisters the listener.
 */
package com.quavovo.hsing.views;

import JNI.pack.KMicJNI;
import JNI.pack.KRoomJNI;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cwj.hsing.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.dialog.ScreenControlDialog;
import com.quavovo.hsing.model.FriendsSongMenuGiftItem;
import com.quavovo.hsing.model.KMicItem;
import com.quavovo.hsing.model.KRoom;
import com.quavovo.hsing.model.KRoomUserInfo;
import com.quavovo.hsing.model.KTVGiftInfo;
import com.quavovo.hsing.utils.ActivityNavigator;
import com.quavovo.hsing.utils.GiftSender;
import com.quavovo.hsing.utils.KRoomHandler;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.ScreenUtils;
import com.quavovo.hsing.utils.ApiConfig;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Floating gift bar with three states. State one is the idle pill, state two is the full banner
 * that slides in, and state three is the collapsed banner showing the seconds left. The
 * constructor registers it with GiftSender, and release() unregisters it.
 */
public class ControlScreenView extends RelativeLayout implements View.OnClickListener, GiftSender.GiftListener {
    /**
     * Static, so it is shared by every instance; showGiftDialog opens the dialog only when it is
     * non-null and otherwise shows the load-failed toast, and release sets it back to null.
     */
    public static FriendsSongMenuGiftItem sharedGift;
    private LinearLayout stateOneLayout;
    private LinearLayout stateTwoLayout;
    private LinearLayout stateThreeLayout;
    private LinearLayout stateTwoContentLayout;
    private ScrollTextView scrollText;
    private RoundImageView1 sendImage;
    private RoundImageView1 getImage;
    private TextView occupyTimeText;
    /**
     * Seconds left on the current announcement; message 0 decrements it once per second and writes
     * it into occupyTimeText.
     */
    private int countdown;
    /**
     * Id of the tapped state layout while a gift-list request is in flight, or -1 when none is;
     * handleClick ignores taps while it is not -1, and showGiftDialog uses it to choose which info
     * goes to the dialog.
     */
    private int pendingViewId = -1;
    private int giftType;
    private int giftCount;
    private int giftPrice;
    /**
     * Passed straight through to the dialog; the countdown end resets it to 1, and it can also be
     * set directly or through setControlNeed.
     */
    public int controlNeed=1;
    private String sendAvatarUrl;
    private String getAvatarUrl;
    private String senderName;
    private String receiverName;
    private String receiverLabel;
    private String giftName;
    private LoadingDialog loadingDialog;
    private ScreenControlDialog giftDialog;
    /**
     * Message codes: 0 ticks the countdown, 1 collapses the full banner, 2 is the gift-list
     * timeout, 3 shows the idle pill. The no-argument Handler uses the looper of the thread that
     * builds the view, and showGift and release clear all its messages at once.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0://倒计时
                    // Each tick decrements before testing, so a countdown of 5 shows 4 after the
                    // first second and reaches 0 on the fifth tick, which ends the loop.
                    countdown--;
                    occupyTimeText.setText(" " + String.format(Locale.US, ResourceManager.getInstance().getString(R.string.second_d), countdown) + "  ");
                    if (countdown > 0)
                        handler.sendEmptyMessageDelayed(0, 1000);
                    else {
                        // Time is up: a collapse that is still queued is dropped so it cannot run
                        // after the banners are hidden, and the bar returns to the idle pill.
                        handler.removeMessages(1);
                        controlNeed = 1;
                        // clearAnimation drops the fill-after translation left by slideInStateTwo
                        // before the banner is hidden.
                        stateTwoLayout.clearAnimation();
                        stateTwoLayout.setVisibility(GONE);
                        stateThreeLayout.setVisibility(GONE);
                        stateOneLayout.setVisibility(VISIBLE);
                    }
                    break;
                case 1://收缩第二阶段,展示第三阶段
                    collapseStateTwo();
                    break;
                case 2:
                    // Clearing pendingViewId lets the next click start a new request. It also
                    // turns a late onGiftListUpdated into a no-op.
                    pendingViewId = -1;
                    loadingDialog.dismiss();
                    ToastUtils.showTextRes(HSingApplication.getInstance(), R.string.data_load_fail_try_again);
                    break;
                case 3:
                    // Posted through the handler by showStateOne, so it runs on the handler's
                    // thread after any message already queued.
                    stateOneLayout.setVisibility(VISIBLE);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * The GiftSender registration made here is undone only by release.
     */
    public ControlScreenView(Context context, AttributeSet attrs) {
        super(context, attrs);
        GiftSender.getInstance().addListener(this);
    }

    /**
     * Inflates control_screen_view into this view (attachToRoot is true) and caches its parts;
     * every other method reads these fields, so none of them can run before inflation finishes.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View view = inflater.inflate(R.layout.control_screen_view, this, true);
        stateOneLayout = (LinearLayout) view.findViewById(R.id.control_screen_state1);
        stateTwoLayout = (LinearLayout) view.findViewById(R.id.control_screen_state2);
        stateThreeLayout = (LinearLayout) view.findViewById(R.id.control_screen_state3);
        stateTwoContentLayout = (LinearLayout) view.findViewById(R.id.control_screen_state2_content_layout);
        scrollText = (ScrollTextView) view.findViewById(R.id.control_content);
        sendImage = (RoundImageView1) view.findViewById(R.id.send_riv);
        getImage = (RoundImageView1) view.findViewById(R.id.get_riv);
        occupyTimeText = (TextView) view.findViewById(R.id.occupy_time);
        // The idle pill is always purple; the two banner backgrounds are chosen per gift in
        // showGift.
        stateOneLayout.setBackgroundResource(R.drawable.shape_29px_round_purple);
        stateOneLayout.setOnClickListener(this);
        stateTwoLayout.setOnClickListener(this);
        stateThreeLayout.setOnClickListener(this);
    }

    public void setControlNeed(int controlNeed) {
        this.controlNeed = controlNeed;
    }


    /**
     * Shrinks the full banner from its current width to 84.67dp with an overshoot, then hides it
     * and shows the collapsed banner if seconds remain.
     */
    private void collapseStateTwo() {
        final ViewGroup.LayoutParams layoutParams = stateTwoLayout.getLayoutParams();
        final int endWidth = stateTwoLayout.getWidth();
        final int startWidth = ScreenUtils.dipToPx(84.67f);
        // The ratio runs from 1 to 0, so with a 300px banner and a 200px target the width goes
        // 300, then 250 at 0.5, then 200 at the end; the overshoot briefly takes the ratio below
        // 0, so the width dips under 200 before settling.
        ValueAnimator animator = ValueAnimator.ofFloat(1F, 0F);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float ratio = (Float) animation.getAnimatedValue();
                layoutParams.width = (int) (startWidth + (endWidth - startWidth) * ratio);
                stateTwoLayout.setLayoutParams(layoutParams);
            }
        });
        animator.setDuration(600);
        animator.setInterpolator(new OvershootInterpolator());
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                // INVISIBLE rather than GONE, so the content keeps its space while the outer width
                // shrinks around it.
                stateTwoContentLayout.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                stateTwoLayout.clearAnimation();
                stateTwoLayout.setVisibility(GONE);
                // Width goes back to WRAP_CONTENT so the next slideInStateTwo shows the banner at
                // its natural size and not at the collapsed width.
                layoutParams.width = LayoutParams.WRAP_CONTENT;
                stateTwoLayout.setLayoutParams(layoutParams);
                stateTwoContentLayout.setVisibility(View.VISIBLE);
                // If the countdown ended during the animation, message 0 has already shown the
                // idle pill, so the collapsed banner stays hidden.
                if (countdown > 0) {
                    stateThreeLayout.setVisibility(View.VISIBLE);
                }
            }
        });
        animator.start();
    }



    @Override
    public void onClick(View v) {
        // A real tap always takes the request path, which waits for GiftSender before showing the
        // dialog.
        handleClick(v, true);
    }

    /**
     * Runs from onGiftListUpdated after a request, or directly from handleClick; it acts only
     * while a tap is pending, cancels the timeout, and resets pendingViewId at the end whether the
     * dialog opened or the toast was shown.
     */
    private void showGiftDialog() {
        if (pendingViewId != -1) {
            handler.removeMessages(2);
            loadingDialog.dismiss();
            if (sharedGift != null) {
                // An existing dialog is reused unless its activity is finishing; the dismiss
                // listener clears the field so the next tap builds a fresh one.
                if (giftDialog == null || giftDialog.getActivity().isFinishing()) {
                    giftDialog = new ScreenControlDialog(ActivityNavigator.getTopActivity());
                    giftDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            giftDialog = null;
                        }
                    });
                }
                KMicItem kMicItem;
                KRoom currentRoom = KRoomHandler.getInstance().getRoom();
                KRoomUserInfo currentUserInfo = null;
                // In a radio room the target is the current user info, falling back to the owner;
                // otherwise it is the user on the first mic, and it stays null when there is no
                // mic item.
                if (currentRoom.isRadio()) {
                    currentUserInfo = KRoomHandler.getInstance().getCurrentUserInfo();
                    if(currentUserInfo == null) {
                        currentUserInfo = KRoomHandler.getInstance().getOwnerInfo();
                    }

                } else {
                    kMicItem = KMicJNI.fetchFirstMicItem();
                    if (kMicItem != null) {
                        currentUserInfo = KRoomJNI.fetchKRoomUserInfo(kMicItem.getUid());
                    }
                }
                // A tap on the idle pill opens the dialog with no gift details, while a tap on
                // either banner passes the stored gift fields.
                switch (pendingViewId) {
                    case R.id.control_screen_state1:
                        giftDialog.setControlInfo(0, null, null, 0, 0, null, null, null, controlNeed, null,currentUserInfo);
                        break;
                    case R.id.control_screen_state2:
                    case R.id.control_screen_state3:
                        giftDialog.setControlInfo(giftCount, receiverName, receiverLabel, giftType, giftPrice, getAvatarUrl, senderName, sendAvatarUrl,controlNeed, giftName,currentUserInfo);
                        break;
                    default:
                        break;
                }
                giftDialog.show();
            } else {
                ToastUtils.showTextRes(HSingApplication.getInstance(), R.string.data_load_fail_try_again);
            }
            pendingViewId = -1;
        }
    }

    private void slideInStateTwo() {
        // These feed the TranslateAnimation's X and Y start values: in the Gosing channel the
        // banner rises from one own height below, otherwise it slides in from one own width to the
        // right.
        int from = 0, rightLeft = 0;
        if (ApiConfig.isGosingChannel()) {
            from = 0;
            rightLeft = 1;
        } else {
            from = 1;
            rightLeft = 0;
        }
        stateTwoLayout.setVisibility(VISIBLE);
        TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, from, Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, rightLeft, Animation.RELATIVE_TO_SELF, 0);
        animation.setDuration(600);
        // Fill-after keeps the end position, so the countdown end and the collapse both call
        // clearAnimation before hiding the banner.
        animation.setFillAfter(true);
        animation.setInterpolator(new OvershootInterpolator(1.0F));
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(final Animation animation) {
                // Once the banner is in place, the other two states are hidden and the avatar
                // images and seconds text are refreshed.
                stateOneLayout.setVisibility(GONE);
                stateThreeLayout.setVisibility(GONE);
                ImageLoader.getInstance().displayImage(getAvatarUrl, sendImage, HSingApplication.optionsDefault);
                ImageLoader.getInstance().displayImage(senderName, getImage, HSingApplication.optionsDefault);
                occupyTimeText.setText(" " + String.format(Locale.US, ResourceManager.getInstance().getString(R.string.second_d), countdown) + "  ");
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        stateTwoLayout.startAnimation(animation);
    }

    public void showStateOne() {
        // Goes through message 3 rather than setting visibility directly, so it keeps the order of
        // the handler's queue.
        Message message = Message.obtain();
        message.what = 3;
        handler.sendMessage(message);
    }

    public void release() {
        // Clears every queued message, including the countdown tick, the collapse and the request
        // timeout.
        handler.removeCallbacksAndMessages(null);
        GiftSender.getInstance().removeListener(this);
        if (loadingDialog != null)
            loadingDialog.dismiss();
        if (giftDialog != null)
            giftDialog.dismiss();
        // Static field, so clearing it affects every instance of this view.
        sharedGift = null;
        scrollText.stopScrolling();
    }

    public void showGift(int receiverKind, String receiverName, String receiverLabel, int giftType, int giftPrice, int giftCount, int countdown, String giftName, String avatarRight, String userName, String avatarLeft, boolean needShowState1) {
        // Starts a new announcement; dropping all queued messages first stops the previous
        // countdown and any pending collapse.
        handler.removeCallbacksAndMessages(null);
        // giftType 1 selects purple banners, 2 selects light blue, and any other value selects
        // orange.
        if (giftType == 1) {
            stateTwoLayout.setBackgroundResource(R.drawable.shape_29px_round_purple);
            stateThreeLayout.setBackgroundResource(R.drawable.shape_29px_round_purple);
        } else if (giftType == 2) {
            stateTwoLayout.setBackgroundResource(R.drawable.shape_29px_round_light_blue);
            stateThreeLayout.setBackgroundResource(R.drawable.shape_29px_round_light_blue);
        } else {
            stateTwoLayout.setBackgroundResource(R.drawable.shape_29px_round_orange);
            stateThreeLayout.setBackgroundResource(R.drawable.shape_29px_round_orange);
        }
        this.giftCount = receiverKind;
        this.giftType = giftType;
        this.giftPrice = giftPrice;
        sendAvatarUrl = avatarLeft;
        getAvatarUrl = avatarRight;
        senderName = userName;
        this.receiverName = receiverName;
        this.receiverLabel = receiverLabel;
        this.countdown = countdown;
        this.giftName = giftName;
        scrollText.setScrollText(String.format(Locale.US, ResourceManager.getInstance().getString(R.string.send_gift_to), this.receiverName, this.receiverLabel, giftName, giftType));

        // First tick after one second; each tick reschedules itself until the countdown reaches 0.
        handler.sendEmptyMessageDelayed(0, 1000);
        // When needShowState1 is true the slide-in is skipped and the collapsed banner with the
        // seconds appears at once, and no collapse is scheduled.
        if (needShowState1) {
            stateOneLayout.setVisibility(GONE);
            ImageLoader.getInstance().displayImage(getAvatarUrl, sendImage, HSingApplication.optionsDefault);
            ImageLoader.getInstance().displayImage(senderName, getImage, HSingApplication.optionsDefault);
            stateThreeLayout.setVisibility(VISIBLE);
            occupyTimeText.setText(" " + String.format(Locale.US, ResourceManager.getInstance().getString(R.string.second_d), this.countdown) + "  ");
        } else {
            slideInStateTwo();
            // Collapses after 3.3s only if more than 3 seconds remain; with a countdown of 3, the
            // full banner stays until the countdown end hides it at 3s.
            if (countdown > 3)
                handler.sendEmptyMessageDelayed(1, 3300);
        }
    }

    public void toggleState(boolean isAnimated) {
        // Acts as a tap on the idle pill when it is showing, otherwise as a tap on the full
        // banner; both banners give the dialog the same info.
        if (stateOneLayout.getVisibility() == View.VISIBLE) {
            handleClick(stateOneLayout, isAnimated);
        } else {
            handleClick(stateTwoLayout, isAnimated);
        }
    }

    private void handleClick(View v, boolean isAnimated) {
        // Taps while a request is pending are ignored; the loading dialog is reused unless its
        // activity is finishing, and it is not cancelable, so it stays until showGiftDialog or the
        // timeout dismisses it.
        if (pendingViewId == -1) {
            pendingViewId = v.getId();
            if (loadingDialog != null && !loadingDialog.getActivity().isFinishing()) {
                loadingDialog.show();
            } else {
                loadingDialog = new LoadingDialog(ActivityNavigator.getTopActivity());
                loadingDialog.setCancelable(false);
                loadingDialog.show();
            }
            // With isAnimated the gift list is requested and the dialog waits for
            // onGiftListUpdated, with a 10s timeout sent as message 2; without it, the dialog
            // opens at once from whatever sharedGift already holds.
            if (isAnimated) {
                KRoom currentRoom = KRoomHandler.getInstance().getRoom();
                if (currentRoom.isRadio()) {
                    GiftSender.getInstance().requestRadioGiftList(false);
                }else {
                    GiftSender.getInstance().requestKtvGiftList(false);
                }
                handler.sendEmptyMessageDelayed(2, 10000);
            } else {
                showGiftDialog();
            }
        }
    }
    /**
     * Every GiftSender list update calls showGiftDialog, which does nothing here unless a tap is
     * pending.
     */
    @Override
    public void onGiftListUpdated(ArrayList<FriendsSongMenuGiftItem> menuGiftItemArrayList, ArrayList<FriendsSongMenuGiftItem> discount, int balance) {
        showGiftDialog();
    }

    @Override
    public void onGiftListLoaded(ArrayList<FriendsSongMenuGiftItem> menuGiftItemArrayList, ArrayList<FriendsSongMenuGiftItem> discount, int balance) {

    }

    @Override
    public void onGiftPop(int balance, String payType, int isUserToGuest, int normalisStart) {

    }

    @Override
    public void onGiftSent(int balance, JSONObject obj, int lastId, int isPayStart, int discountType) {

    }

    @Override
    public void onKtvGiftSent(String ret, KTVGiftInfo info) {

    }
}
