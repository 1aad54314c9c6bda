/*
 * Shows a bottom-anchored profile card for a game-room user: avatar, nickname, gender, game stats,
 * and flower and charm counts, with follow, comment and kick actions. loadUser binds the data
 * already held, then asks SpyApiClient for fresh details. Results arrive as EventBus messages.
 * These are received only between show, which registers for codes 7011, 7009, 7010 and 7016, and
 * dismissal, where dismissDialogs unregisters the card and closes any child prompts. Following is
 * a chain: a cost request, a confirmation only when the cost changed, the follow call, and a
 * result event that updates the button and flower count.
 */
package com.quavovo.hsing.views.card;

import JNI.pack.GRoomJNI;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.listener.CardClickListener;
import com.quavovo.hsing.model.GRoomUserInfo;
import com.quavovo.hsing.model.KRoomUserInfo;
import com.quavovo.hsing.model.UserInfo;
import com.quavovo.hsing.dialog.ItemSelectListener;
import com.quavovo.hsing.utils.ActivityNavigator;
import com.quavovo.hsing.utils.FriendManager;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.ScreenUtils;
import com.quavovo.hsing.utils.SpyApiClient;
import com.quavovo.hsing.utils.http.NetworkMonitor;
import com.quavovo.hsing.views.BaseDialog;
import com.quavovo.hsing.views.ConfirmDialog;
import com.quavovo.hsing.views.DialogHandle;
import com.quavovo.hsing.views.GiftSenderView;
import com.quavovo.hsing.views.LoadingDialog2;
import com.quavovo.hsing.views.NickLayout;
import com.quavovo.hsing.views.ToastUtils;

import java.util.Locale;

public class SpyCardDialog extends BaseDialog implements View.OnClickListener, EventBus.EventSubscriber, DialogInterface.OnDismissListener {
    protected Activity activity;
    protected RelativeLayout rootLayout;
    protected GiftSenderView giftSenderView;
    protected NickLayout nickLayout;
    protected LinearLayout bottomLayout;
    protected TextView commentTv;
    protected TextView focusTv;
    protected TextView managerTv;
    /**
     * The user shown on the card. Click and event handlers dereference it, so bindUser or loadUser
     * must run before the card is shown or clicked.
     */
    protected GRoomUserInfo userInfo;
    /**
     * Receives only comment clicks; may be null.
     */
    protected CardClickListener clickListener;

    private ImageView sexImage;
    private TextView timesText, winRateText, escapeText;
    private TextView roseFlowerText, charmText;

    /**
     * Each child prompt field holds at most one live instance: creating a new one dismisses the
     * previous one, and dismissDialogs closes all three.
     */
    private ConfirmDialog cancelFocusDialog;
    private ConfirmDialog focusConfirmDialog;
    private ConfirmDialog exchangeFailDialog;

    public SpyCardDialog(Activity activity) {
        super(activity, R.style.dialog);
        this.activity = activity;
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent; onCreate installs it as the window content, so its views can be
        // looked up here before the dialog is first shown.
        rootLayout = (RelativeLayout) inflater.inflate(R.layout.spy_card_popup, null);
        initViews();
        bindListeners();
        // Registering itself means every dismissal path, including outside touches and back
        // presses, runs dismissDialogs.
        setOnDismissListener(this);
    }

    private void initViews() {
        TextView reportTv = (TextView) rootLayout.findViewById(R.id.report_enter);
        reportTv.setText(ResourceManager.getInstance().getString(R.string.report));

        giftSenderView = (GiftSenderView) rootLayout.findViewById(R.id.kroom_card_avatar_riv);
        nickLayout = (NickLayout) rootLayout.findViewById(R.id.nick_layout);

        roseFlowerText = (TextView) rootLayout.findViewById(R.id.rose_flower);
        charmText = (TextView) rootLayout.findViewById(R.id.charm);

        bottomLayout = (LinearLayout) rootLayout.findViewById(R.id.kroom_card_bottom_Llayout);
        commentTv = (TextView) rootLayout.findViewById(R.id.kroom_card_comment_tv);
        String commentText = ResourceManager.getInstance().getString(R.string.friends_song_comment_layout_answer);
        commentTv.setText(commentText);

        focusTv = (TextView) rootLayout.findViewById(R.id.kroom_card_focus_tv);
        focusTv.setText(ResourceManager.getInstance().getString(R.string.send_flower_and_focus));

        managerTv = (TextView) rootLayout.findViewById(R.id.kroom_card_manager_tv);
        managerTv.setText(ResourceManager.getInstance().getString(R.string.kick));
        // The bottom bar starts visible; updateOwnerButtons sets its final state once a user is
        // bound.
        bottomLayout.setVisibility(View.VISIBLE);

        sexImage = (ImageView) rootLayout.findViewById(R.id.sex);
        timesText = (TextView) rootLayout.findViewById(R.id.spy_card_times);
        winRateText = (TextView) rootLayout.findViewById(R.id.spy_card_win_rate);
        escapeText = (TextView) rootLayout.findViewById(R.id.spy_card_escape);
    }

    private void bindListeners() {
        commentTv.setOnClickListener(this);
        focusTv.setOnClickListener(this);
        managerTv.setOnClickListener(this);
        rootLayout.findViewById(R.id.kroom_card_close).setOnClickListener(this);
    }

    private ConfirmDialog createCancelFocusDialog(final int uid) {
        // Any earlier instance is closed first so two cancel-follow prompts never stack.
        if (cancelFocusDialog != null) {
            cancelFocusDialog.dismiss();
            cancelFocusDialog = null;
        }
        cancelFocusDialog = new ConfirmDialog(activity);
        cancelFocusDialog.setMessageGravity(Gravity.CENTER);
        cancelFocusDialog.setMessage(ResourceManager.getInstance().getString(R.string.cancel_focus_tip1));
        cancelFocusDialog.setPositiveButton(ResourceManager.getInstance().getString(R.string.cancel_focus), new ItemSelectListener() {
            @Override
            public void onItemSelected(DialogHandle h, int result) {
                h.cancel();
                // The unfollow outcome arrives later as event 7010; when offline, only a toast is
                // shown, and the prompt has already been cancelled.
                if (NetworkMonitor.isNetworkConnected()) {
                    SpyApiClient.getInstance().unfocus(uid);
                } else {
                    ToastUtils.showText(HSingApplication.getInstance(), ResourceManager.getInstance().getString(R.string.net_is_invalid_tip));
                }

            }
        });
        cancelFocusDialog.setNegativeButton(ResourceManager.getInstance().getString(R.string.continue_focus), new ItemSelectListener() {
            @Override
            public void onItemSelected(DialogHandle h, int result) {
                h.cancel();
            }
        });

        return cancelFocusDialog;
    }

    private void updateOwnerButtons(int uid) {
        // Three cases, for example with viewer 100. A card for 100 hides the whole bottom bar. A
        // card for 200 shows the kick button only when GRoomUserInfo.isOwner(100) is true, and
        // otherwise shows the bar without it. The owner check uses the viewer's uid, not the card
        // user's.
        if (uid == HSingApplication.getInstance().getUid()) {
            bottomLayout.setVisibility(View.GONE);
            managerTv.setVisibility(View.GONE);
        } else if (GRoomUserInfo.isOwner(HSingApplication.getInstance().getUid())) {
            bottomLayout.setVisibility(View.VISIBLE);
            managerTv.setVisibility(View.VISIBLE);
        } else {
            bottomLayout.setVisibility(View.VISIBLE);
            managerTv.setVisibility(View.GONE);
        }
    }

    private void showSendFlowerDialog(int cost) {
        // Returns without a prompt when the activity is gone; the changed cost has then already
        // been stored by the 7016 handler.
        if (activity == null || activity.isFinishing()) {
            return;
        }

        if (focusConfirmDialog != null) {
            focusConfirmDialog.dismiss();
            focusConfirmDialog = null;
        }

        focusConfirmDialog = new ConfirmDialog(activity);
        focusConfirmDialog.setMessageGravity(Gravity.CENTER);
        focusConfirmDialog.setPositiveButton(HSingApplication.getResString(R.string.ok), new ItemSelectListener() {
            @Override
            public void onItemSelected(DialogHandle h, int result) {
                h.cancel();
                // Confirming sends the follow request, whose outcome arrives as event 7009.
                SpyApiClient.getInstance().focus(userInfo.getUid());
            }
        });

        focusConfirmDialog.setNegativeButton(HSingApplication.getResString(R.string.cancel), new ItemSelectListener() {
            @Override
            public void onItemSelected(DialogHandle h, int result) {
                h.cancel();
            }
        });

        // The cost fills both placeholders; for example, a cost of 20 is passed twice as 20.
        String tips = String.format(Locale.US, HSingApplication.getResString(R.string.need_send_flower_and_focus), cost, cost);
        focusConfirmDialog.setMessage(tips);
        focusConfirmDialog.show();
    }

    public void dismissDialogs() {

        // Unregistering first stops late network results from updating a closed card.
        EventBus.getInstance().unregister(this);

        if (exchangeFailDialog != null) {
            exchangeFailDialog.dismiss();
            exchangeFailDialog = null;
        }

        if (cancelFocusDialog != null) {
            cancelFocusDialog.dismiss();
            cancelFocusDialog = null;
        }

        if (focusConfirmDialog != null) {
            focusConfirmDialog.dismiss();
            focusConfirmDialog = null;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.kroom_card_close: {
                // Only dismisses while the card is showing.
                if(isShowing()){
                    dismiss();
                }
                break;
            }

            case R.id.kroom_card_focus_tv: {
                int uid = userInfo.getUid();
                // If already followed, the user is asked before unfollowing. If not, the current
                // cost is fetched first, and the loading indicator shown here is hidden by the
                // 7016 handler.
                if (FriendManager.getInstance().isFocused(uid)) {
                    showCancelFocusDialog(uid);
                } else {
                    if (NetworkMonitor.isNetworkConnected()) {
                        LoadingDialog2.showLoading(activity);
                        SpyApiClient.getInstance().requestFocusCost(uid);
                    } else {
                        ToastUtils.showText(HSingApplication.getInstance(), ResourceManager.getInstance().getString(R.string.net_is_invalid_tip));
                    }

                }
                break;
            }
            case R.id.kroom_card_comment_tv: {
                if (clickListener != null) {
                    clickListener.onCardClick(R.id.kroom_card_comment_tv, userInfo);
                }
                break;
            }
            case R.id.kroom_card_manager_tv: {
                // Kick is only posted as event 7014 with the uid in obj. This dialog does not
                // subscribe to that code, so it neither closes nor waits for a result.
                EventBus.EventMessage message = new EventBus.EventMessage(7014);
                message.obj = userInfo.getUid();
                EventBus.getInstance().post(message);
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        window.setContentView(rootLayout);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // WATCH_OUTSIDE_TOUCH delivers ACTION_OUTSIDE to onTouchEvent, NOT_TOUCH_MODAL lets
        // touches outside the card reach the window behind, and DIM_BEHIND applies the dimAmount
        // chosen in setDimBackground.
        lp.flags =  WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        // With BOTTOM gravity, the y offset set in show() is measured up from the bottom edge of
        // the screen.
        lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        window.setAttributes(lp);
        setCancelable(true);
        setCanceledOnTouchOutside(true);

    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        dismissDialogs();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
            // The viewer's own card, matched against GRoomJNI.getMyUid(), closes on any outside
            // touch.
            if (userInfo != null && userInfo.getUid() == GRoomJNI.getMyUid()) {
                dismiss();
                return true;
            } else {
                float y = event.getRawY();
                int screenHeight = ScreenUtils.getScreenHeight();
                int rootHeight = rootLayout.getHeight();
                // rootHeight is added here and again in the test below, so it cancels out: the
                // limit is screenHeight minus the two dip offsets in pixels. For example, a 1920
                // px screen with offsets of 130 and 598 px gives 1192, so an outside touch at raw
                // y 900 closes the card and one at 1500 is left unhandled.
                int bottomHeight = rootHeight + ScreenUtils.dipToPx(43.33f) + ScreenUtils.dipToPx(199.33f);
                // Touches above the card area close the dialog
                if (y < rootHeight + (screenHeight - bottomHeight)) {
                    dismiss();
                    return true;
                } else {
                    return false;
                }
            }
        }
        // Events other than ACTION_OUTSIDE get the standard Dialog handling.
        return super.onTouchEvent(event);
    }

    @Override
    public void show() {
        // Returning early avoids a second registration and a second layout listener while already
        // visible.
        if (isShowing()) {
            return;
        }

        super.show();
        // Unregistering before registering keeps this subscriber from being recorded twice.
        EventBus.getInstance().unregister(this);
        EventBus.getInstance().register(this, new int[]{7011, 7009, 7010, 7016});

        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Early layout passes can report height 0. The listener stays attached until a
                // real height is measured, then removes itself so the position is set once per
                // show.
                int h = rootLayout.getHeight();
                if (h != 0) {
                    rootLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    Window window = getWindow();
                    WindowManager.LayoutParams params = window.getAttributes();
                    // top is 144 dp plus 43.33 dp plus half the screen height left after the card
                    // and those offsets. For example, with a 1920 px screen, a 700 px card and
                    // offsets of 432 and 130 px: 562 + (1920 − 1262) / 2 = 891.
                    int top = ScreenUtils.dipToPx(144f) + ScreenUtils.dipToPx(43.33f) + (ScreenUtils.getScreenHeight() - (h + ScreenUtils.dipToPx(43.33f) + ScreenUtils.dipToPx(144f))) / 2;
                    params.y = top;
                    window.setAttributes(params);
                }
            }
        });
    }

    private void refreshUser(GRoomUserInfo user) {
        // Button states depend on the uid and on FriendManager's follow data, and
        // updateFocusButton also reads userInfo, so userInfo must be assigned first.
        updateOwnerButtons(user.getUid());
        updateFocusButton(user.getUid());
    }

    /**
     * Builds a fresh prompt on each call, replacing any one still open.
     */
    public void showCancelFocusDialog(int uid) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        cancelFocusDialog = createCancelFocusDialog(uid);
        if (!cancelFocusDialog.isShowing()) {
            cancelFocusDialog.show();
        }
    }

    public void bindUser(GRoomUserInfo user) {
        // Assigned before refreshUser because updateFocusButton reads the focus value from
        // userInfo.
        userInfo = user;
        KRoomUserInfo.Propers p = user.getPropers();
        giftSenderView.setAvatarUrl(user.getMiddleHeadImg());
        nickLayout.setNickText(user.getNick(), user.isVip());
        // Gender 0 selects nan_game; every other value selects nv_game.
        sexImage.setBackgroundResource((p.getGender() == 0) ? R.drawable.nan_game : R.drawable.nv_game);
        refreshUser(user);

        GRoomUserInfo.GameInfo gameInfo = user.getGameInfo();
        // Without game info, the five stat texts keep their current text.
        if (gameInfo != null) {
            timesText.setText(String.format(Locale.US, ResourceManager.getInstance().getString(R.string.total_num_d), gameInfo.mTotal));
            winRateText.setText(String.format(Locale.US, ResourceManager.getInstance().getString(R.string.win_rate_s), gameInfo.getWinRate()));
            escapeText.setText(String.format(Locale.US, ResourceManager.getInstance().getString(R.string.escape_num_d), gameInfo.mRunaway));
            roseFlowerText.setText(String.valueOf(gameInfo.mFlower));
            charmText.setText(String.valueOf(gameInfo.mCharm));
        }
    }

    public void loadUser(GRoomUserInfo user) {
        // Binding here shows the data already held while fresh details load.
        userInfo = user;
        bindUser(user);

        // The loading indicator is hidden by the 7011 handler, or straight away when offline.
        LoadingDialog2.showLoading(activity, R.string.loading);
        if (NetworkMonitor.isNetworkConnected()) {
            SpyApiClient.getInstance().requestUserInfo(user.getUid());
        } else {
            ToastUtils.showText(HSingApplication.getInstance(), ResourceManager.getInstance().getString(R.string.net_is_invalid_tip));
            LoadingDialog2.hideLoading();
        }
    }

    public void setDimBackground(boolean needDim) {
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // dimAmount sets how dark FLAG_DIM_BEHIND, set in onCreate, makes the screen behind: 0.6
        // darkens it, and 0.0 leaves it unchanged.
        if (needDim) {
            params.dimAmount = 0.6f;
        } else {
            params.dimAmount = 0.0f;
        }
        window.setAttributes(params);
    }

    public void updateFocusButton(int uid) {
        // A mutual follow shows kroom_card_each_focused with each_focus text, and a one-way follow
        // shows kroom_has_foucsed with already_focus. No follow shows an icon-free orange label
        // carrying the cost.
        boolean isFocused = FriendManager.getInstance().isFocused(uid);
        boolean isEach = FriendManager.getInstance().isFriend(uid);
        if (isFocused) {
            if (isEach) {
                Drawable drawable = HSingApplication.getInstance().getResources().getDrawable(R.drawable.kroom_card_each_focused);
                // Bounds must be set explicitly, because compound drawables are drawn at the
                // bounds they carry; here that is a 16 dp square.
                drawable.setBounds(new Rect(0, 0, ScreenUtils.dipToPx(HSingApplication.getInstance(), 16f), ScreenUtils.dipToPx(HSingApplication.getInstance(), 16f)));
                // The relative variant, available from API 17, puts the icon on the start side so
                // it follows right-to-left layouts.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    focusTv.setCompoundDrawablesRelative(drawable, null, null, null);
                } else {
                    focusTv.setCompoundDrawables(drawable, null, null, null);
                }
                focusTv.setCompoundDrawablePadding(ScreenUtils.dipToPx(HSingApplication.getInstance(), 3.33f));
                focusTv.setText(ResourceManager.getInstance().getString(R.string.each_focus));
                focusTv.setTextColor(HSingApplication.getInstance().getResources().getColor(R.color.black));
            } else {
                Drawable drawable = HSingApplication.getInstance().getResources().getDrawable(R.drawable.kroom_has_foucsed);
                drawable.setBounds(new Rect(0, 0, ScreenUtils.dipToPx(HSingApplication.getInstance(), 16f), ScreenUtils.dipToPx(HSingApplication.getInstance(), 16f)));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    focusTv.setCompoundDrawablesRelative(drawable, null, null, null);
                } else {
                    focusTv.setCompoundDrawables(drawable, null, null, null);
                }
                focusTv.setCompoundDrawablePadding(ScreenUtils.dipToPx(HSingApplication.getInstance(), 3.33f));
                focusTv.setText(ResourceManager.getInstance().getString(R.string.already_focus));
                focusTv.setTextColor(HSingApplication.getInstance().getResources().getColor(R.color.black));
            }
        } else {
            focusTv.setCompoundDrawables(null, null, null, null);
            // The current focus value fills both placeholders of the label.
            String tips = String.format(Locale.US, ResourceManager.getInstance().getString(R.string.send_flower_and_focus), userInfo.getPropers().getFocusValue(), userInfo.getPropers().getFocusValue());
            focusTv.setText(tips);
            focusTv.setTextColor(HSingApplication.getInstance().getResources().getColor(R.color.orange));
        }
    }

    public void setClickListener(CardClickListener listener) {
        clickListener = listener;
    }

    @Override
    public void onEvent(EventBus.EventMessage msg) {
        switch (msg.code) {
            // user info loaded
            case 7011: {
                LoadingDialog2.hideLoading();

                // priority carries the uid the response belongs to; a response for another user is
                // dropped, after the loading indicator has already been hidden.
                if (msg.priority != userInfo.getUid()) {
                    break;
                }
                if (msg.success) {
                    UserInfo user = (UserInfo) msg.data;
                    GRoomUserInfo.GameInfo gameModel = (GRoomUserInfo.GameInfo) msg.extra;
                    // Unboxing cast; payloadH must hold an Integer for a successful response.
                    int micPos = (int) msg.payloadH;
                    // Fresh data is merged into the existing userInfo object, and the whole card
                    // is then rebound from it.
                    GRoomUserInfo.convertKroomFromUserInfo(userInfo, user, gameModel, micPos);
                    bindUser(userInfo);
                } else {
                    ToastUtils.showText(HSingApplication.getInstance(), ResourceManager.getInstance().getString(R.string.load_error));
                }
                break;
            }
            // focus result
            case 7009:
                if (msg.success) {
                    GRoomUserInfo.GameInfo gameInfo = userInfo.getGameInfo();
                    if (gameInfo != null) {
                        // A successful follow adds the focus value to the flower count locally
                        // without reloading the user; for example, 120 flowers and a value of 20
                        // become 140.
                        gameInfo.mFlower += userInfo.getPropers().getFocusValue();
                        roseFlowerText.setText(String.valueOf(gameInfo.mFlower));
                    }
                    // Follows the same pattern as updateFocusButton's followed states, but with
                    // the kroom_focused_each icon for a mutual follow and a parsed text colour.
                    if (FriendManager.getInstance().isFriend(userInfo.getUid())) {
                        Drawable drawable = HSingApplication.getInstance().getResources().getDrawable(R.drawable.kroom_focused_each);
                        drawable.setBounds(new Rect(0, 0, ScreenUtils.dipToPx(HSingApplication.getInstance(), 16f), ScreenUtils.dipToPx(HSingApplication.getInstance(), 16f)));
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            focusTv.setCompoundDrawablesRelative(drawable, null, null, null);
                        } else {
                            focusTv.setCompoundDrawables(drawable, null, null, null);
                        }
                        focusTv.setCompoundDrawablePadding(ScreenUtils.dipToPx(HSingApplication.getInstance(), 3.33f));
                        focusTv.setText(ResourceManager.getInstance().getString(R.string.each_focus));
                        focusTv.setTextColor(Color.parseColor("#262626"));
                    } else {
                        Drawable drawable = HSingApplication.getInstance().getResources().getDrawable(R.drawable.kroom_has_foucsed);
                        drawable.setBounds(new Rect(0, 0, ScreenUtils.dipToPx(HSingApplication.getInstance(), 16f), ScreenUtils.dipToPx(HSingApplication.getInstance(), 16f)));
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            focusTv.setCompoundDrawablesRelative(drawable, null, null, null);
                        } else {
                            focusTv.setCompoundDrawables(drawable, null, null, null);
                        }
                        focusTv.setCompoundDrawablePadding(ScreenUtils.dipToPx(HSingApplication.getInstance(), 3.33f));
                        focusTv.setText(ResourceManager.getInstance().getString(R.string.already_focus));
                        focusTv.setTextColor(Color.parseColor("#262626"));
                    }
                } else {
                    // Result code 30005 opens a prompt whose positive button goes to the wallet;
                    // any other failure only shows a toast. The early return ends onEvent when no
                    // live activity remains.
                    if (msg.resultCode == 30005) {
                        if (activity == null || activity.isFinishing()) {
                            return;
                        }

                        if (exchangeFailDialog != null) {
                            exchangeFailDialog.dismiss();
                            exchangeFailDialog = null;
                        }

                        exchangeFailDialog = new ConfirmDialog(getContext(), HSingApplication.getResString(R.string.exchange_ignot_fail));
                        exchangeFailDialog.setPositiveButton(HSingApplication.getResString(R.string.go_forward), new ItemSelectListener() {
                            @Override
                            public void onItemSelected(DialogHandle h, int result) {
                                ActivityNavigator.openWallet(getContext());
                            }
                        });

                        exchangeFailDialog.setNegativeButton(HSingApplication.getResString(R.string.giveup), new ItemSelectListener() {
                            @Override
                            public void onItemSelected(DialogHandle h, int result) {
                                h.dismiss();
                            }
                        });

                        exchangeFailDialog.show();
                    } else {
                        ToastUtils.showText(HSingApplication.getInstance(), ResourceManager.getInstance().getString(R.string.fail_focus));
                    }

                }
                break;

            // cancel focus result
            case 7010:
                if (msg.success) {
                    // Restores the unfollowed look, matching what updateFocusButton shows for a
                    // user who is not followed.
                    focusTv.setCompoundDrawables(null, null, null, null);
                    String tips = String.format(Locale.US, ResourceManager.getInstance().getString(R.string.send_flower_and_focus), userInfo.getPropers().getFocusValue(), userInfo.getPropers().getFocusValue());
                    focusTv.setText(tips);
                    focusTv.setTextColor(HSingApplication.getInstance().getResources().getColor(R.color.orange));
                } else {
                    ToastUtils.showText(HSingApplication.getInstance(), ResourceManager.getInstance().getString(R.string.fail_cancel_focus));
                }
                break;

            // focus cost result
            case 7016: {
                LoadingDialog2.hideLoading();
                if (msg.success && msg.data != null) {
                    // data must hold an Integer here; the cast unboxes it.
                    int cost = (int) msg.data;
                    // An unchanged cost triggers the follow immediately without a prompt. A
                    // changed cost is stored as a string and confirmed first: for example, a
                    // stored 10 and a returned 20 store "20" and ask about 20.
                    if (cost == userInfo.getPropers().getFocusValue()) {
                        SpyApiClient.getInstance().focus(userInfo.getUid());
                    } else {
                        userInfo.getPropers().setFocusValue(String.valueOf(cost));
                        showSendFlowerDialog(cost);
                    }
                } else {
                    ToastUtils.showText(HSingApplication.getInstance(), ResourceManager.getInstance().getString(R.string.fail_focus));
                }
                break;
            }
        }
    }
}
