/*
 * Displays a centred result card for a two-player PK, with each side's avatar, name, ticket count,
 * win/fail/draw badge and focus toggle. A title is chosen from the outcome and from whether the
 * current user took part. showResult() fills every view from the first two mic items and
 * subscribes to event ids 6103 and 6104, the same ids it hands to FriendManager when focusing or
 * unfocusing. onEvent() then redraws both focus buttons from FriendManager's current state, and
 * dismissing the dialog unregisters from the EventBus, so updates arrive only while it is up. A
 * focus tap either starts focusing straight away or, for an already focused user, opens a confirm
 * dialog before unfocusing; both paths need a network connection and otherwise show a toast.
 */
package com.quavovo.hsing.dialog;

import JNI.pack.KRoomJNI;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.cwj.hsing.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.model.KMicItem;
import com.quavovo.hsing.model.KRoomUserInfo;
import com.quavovo.hsing.utils.http.NetworkMonitor;
import com.quavovo.hsing.utils.FriendManager;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.ScreenUtils;
import com.quavovo.hsing.views.BaseDialog;
import com.quavovo.hsing.views.ConfirmDialog;
import com.quavovo.hsing.views.DialogHandle;
import com.quavovo.hsing.views.DrawableCenterTextView;
import com.quavovo.hsing.views.KroomPKView;
import com.quavovo.hsing.views.RoundImageView;
import com.quavovo.hsing.views.ToastUtils;

import java.util.ArrayList;

/**
 * 结果弹框
 */
public class PkResultDialog extends BaseDialog implements View.OnClickListener, EventBus.EventSubscriber, DialogInterface.OnDismissListener {

    private View rootView;
    private KroomPKView pkView;
    private ImageView titleImage;
    /**
     * Every per-player array uses index 0 for the left player and 1 for the right, matching the
     * micItems positions read in showResult().
     */
    private RoundImageView[] portraits = new RoundImageView[2];
    private TextView[] nameTexts = new TextView[2];
    private ImageView[] badges = new ImageView[2];
    private DrawableCenterTextView[] focusButtons = new DrawableCenterTextView[2];
    private TextView[] ticketTexts = new TextView[2];
    /**
     * Filled by showResult() and read back by onEvent(), so events are handled against the players
     * of the last result shown.
     */
    private int[] uids = new int[2];
    /**
     * Replaced by a new dialog on each cancel-focus request; only the latest one is kept.
     */
    protected ConfirmDialog confirmDialog;
    private Context context;

    public PkResultDialog(Context context) {
        super(context, R.style.dialog);
        this.context = context;
        setCanceledOnTouchOutside(true);
        setCancelable(true);

        rootView = View.inflate(context, R.layout.dialog_kroom_pk_result, null);
        pkView = (KroomPKView) rootView.findViewById(R.id.pk_result_view);
        titleImage = (ImageView) rootView.findViewById(R.id.pk_result_title);
        portraits[0] = (RoundImageView) rootView.findViewById(R.id.pk_result_portrait1);
        portraits[1] = (RoundImageView) rootView.findViewById(R.id.pk_result_portrait2);
        nameTexts[0] = (TextView) rootView.findViewById(R.id.pk_result_name1);
        nameTexts[1] = (TextView) rootView.findViewById(R.id.pk_result_name2);
        badges[0] = (ImageView) rootView.findViewById(R.id.pk_result_ic1);
        badges[1] = (ImageView) rootView.findViewById(R.id.pk_result_ic2);
        focusButtons[0] = (DrawableCenterTextView) rootView.findViewById(R.id.pk_result_focus1);
        focusButtons[1] = (DrawableCenterTextView) rootView.findViewById(R.id.pk_result_focus2);
        ticketTexts[0] = (TextView) rootView.findViewById(R.id.pk_result_num1);
        ticketTexts[1] = (TextView) rootView.findViewById(R.id.pk_result_num2);
        for (int i = 0; i < 2; i++) {
            portraits[i].setRing(0.3f, R.color.bg_color);
            focusButtons[i].setOnClickListener(this);
        }

        // Pairs with the registration in showResult(): however the dialog is closed, the EventBus
        // subscription ends here.
        setOnDismissListener(this);
    }

    /**
     * The positive button captures uid, so the unfocus targets the player whose button was tapped.
     */
    private ConfirmDialog buildCancelFocusDialog(final int uid) {
        confirmDialog = new ConfirmDialog(context);
        confirmDialog.setMessageGravity(Gravity.CENTER);
        confirmDialog.setMessage(ResourceManager.getInstance().getString(R.string.cancel_focus_tip1));
        confirmDialog.setPositiveButton(ResourceManager.getInstance().getString(R.string.cancel_focus), new ItemSelectListener() {
            @Override
            public void onItemSelected(DialogHandle dialog, int id) {
                // Closes the confirm dialog before the network check, so it is gone whether or not
                // the request is sent.
                dialog.cancel();
                if (NetworkMonitor.isNetworkConnected()) {
                    // 6104 is one of the ids this dialog subscribes to, which is how the button
                    // label refreshes after unfocusing.
                    FriendManager.getInstance().unfocusUser(uid, 6104);
                } else {
                    ToastUtils.showText(HSingApplication.getInstance(), ResourceManager.getInstance().getString(R.string.net_is_invalid_tip));
                }
            }
        });
        confirmDialog.setNegativeButton(ResourceManager.getInstance().getString(R.string.continue_focus), new ItemSelectListener() {
            @Override
            public void onItemSelected(DialogHandle dialog, int id) {
                dialog.cancel();
            }
        });
        return confirmDialog;
    }

    /**
     * Requires micItems to hold at least two entries with non-null properties; only indexes 0 and
     * 1 are read. A resultType of 2 turns badges on and selects outcome titles, while any other
     * value hides the badges and uses the pk_result_2 title.
     */
    public void showResult(int resultType, ArrayList<KMicItem> micItems) {
        super.show();
        // Unregistering first keeps a repeated showResult() on the same dialog from subscribing
        // twice.
        EventBus.getInstance().unregister(this);
        EventBus.getInstance().register(this, new int[]{6103, 6104});
        int ticket1 = 0;
        int ticket2 = 0;
        int myIndex = -1;
        for (int i = 0; i < 2; i++) {
            KMicItem item = micItems.get(i);
            KRoomUserInfo userInfo = KRoomJNI.fetchKRoomUserInfo(item.getUid());
            uids[i] = item.getUid();
            if (i == 0) {
                ticket1 = item.getPropers().getTicket();
            } else {
                ticket2 = item.getPropers().getTicket();
            }
            if (resultType == 2) {
                badges[i].setVisibility(View.VISIBLE);
            } else {
                badges[i].setVisibility(View.GONE);
            }
            ticketTexts[i].setText(item.getPropers().getTicket() + "");
            // A missing user record leaves the name and portrait from the previous result.
            if (userInfo != null) {
                nameTexts[i].setText(userInfo.getName());
                ImageLoader.getInstance().displayImage(userInfo.getMiddleHeadImg(), portraits[i], HSingApplication.optionsDefault);
            }
            if (FriendManager.getInstance().isFocused(item.getUid())) {
                Drawable drawable = HSingApplication.getInstance().getResources().getDrawable(R.drawable.result_yes);
                // Bounds must be set by hand because neither setter used below sizes the drawable
                // itself: 15x10 dp for the check icon and 11x11 dp for the plus icon.
                drawable.setBounds(0, 0, ScreenUtils.dipToPx(15.0f), ScreenUtils.dipToPx(10.0f));
                // API 17 and later place the icon on the start side, which follows right-to-left
                // layouts; older versions fall back to the left side.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    focusButtons[i].setCompoundDrawablesRelative(drawable, null, null, null);
                } else {
                    focusButtons[i].setCompoundDrawables(drawable, null, null, null);
                }
                focusButtons[i].setText(ResourceManager.getInstance().getString(R.string.already_focus));
                focusButtons[i].setTextColor(context.getResources().getColor(R.color.orange));
                focusButtons[i].setBackgroundResource(R.drawable.shape_pk_focused);
            } else {
                Drawable drawable = HSingApplication.getInstance().getResources().getDrawable(R.drawable.result_focus);
                drawable.setBounds(0, 0, ScreenUtils.dipToPx(11.0f), ScreenUtils.dipToPx(11.0f));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    focusButtons[i].setCompoundDrawablesRelative(drawable, null, null, null);
                } else {
                    focusButtons[i].setCompoundDrawables(drawable, null, null, null);
                }
                focusButtons[i].setText(ResourceManager.getInstance().getString(R.string.focus));
                focusButtons[i].setTextColor(context.getResources().getColor(R.color.pure_white));
                focusButtons[i].setBackgroundResource(R.drawable.shape_pk_focus);
            }
            // 设置关注按钮
            focusButtons[i].setTag(item.getUid());
            // The current user cannot focus themself, so their button is made invisible but still
            // takes space, and their side is remembered for the badges and title.
            if (item.getUid() == KRoomJNI.getMyUid()) {
                focusButtons[i].setVisibility(View.INVISIBLE);
                myIndex = i;
            } else {
                focusButtons[i].setVisibility(View.VISIBLE);
            }
        }
        // 显示分数
        float length1 = ticketTexts[0].getPaint().measureText(ticketTexts[0].getText().toString());
        float length2 = ticketTexts[1].getPaint().measureText(ticketTexts[1].getText().toString());
        // Uses the narrower of the two ticket labels plus 7.3 dp and 6.67 dp of padding; with
        // "1200" against "85", the minimum width comes from "85".
        if (length1 < length2) {
            pkView.setMinWidth((int) (length1 + ScreenUtils.dipToPx(7.3f) + ScreenUtils.dipToPx(6.67f)));
        } else {
            pkView.setMinWidth((int) (length2 + ScreenUtils.dipToPx(7.3f) + ScreenUtils.dipToPx(6.67f)));
        }
        pkView.updateScores(ticket1, ticket2, false);
        // Equal tickets, including 0 against 0, count as a draw for both sides.
        if (ticket1 > ticket2) {
            badges[0].setBackgroundResource(R.drawable.badge_win);
            badges[1].setBackgroundResource(R.drawable.badge_fail);
        } else if (ticket1 < ticket2) {
            badges[0].setBackgroundResource(R.drawable.badge_fail);
            badges[1].setBackgroundResource(R.drawable.badge_win);
        } else {
            badges[0].setBackgroundResource(R.drawable.badge_draw);
            badges[1].setBackgroundResource(R.drawable.badge_draw);
        }

        // When the user is one of the players, only their own badge stays and the opponent's is
        // hidden. For example, tickets of 120 and 80 with the user at index 1 set the badges to
        // win and fail, hide badge 0, and lead to the fail title below.
        if (myIndex != -1) {
            for (int i = 0; i < 2; i++) {
                if (i != myIndex) {
                    badges[i].setVisibility(View.GONE);
                }
            }
        }

        if (resultType == 2) {
            // Spectators have no index, so they get a neutral title instead of victory or fail.
            if (myIndex == -1) {
                titleImage.setBackgroundResource(R.drawable.pk_result_1);
            } else {
                if (ticket1 > ticket2) {
                    if (myIndex == 0) {
                        titleImage.setBackgroundResource(R.drawable.result_victory);
                    } else {
                        titleImage.setBackgroundResource(R.drawable.result_fail);
                    }
                } else if (ticket1 < ticket2) {
                    if (myIndex == 1) {
                        titleImage.setBackgroundResource(R.drawable.result_victory);
                    } else {
                        titleImage.setBackgroundResource(R.drawable.result_fail);
                    }
                } else {
                    titleImage.setBackgroundResource(R.drawable.result_draw);
                }
            }
        } else {
            titleImage.setBackgroundResource(R.drawable.pk_result_2);
        }
    }

    /**
     * Builds a fresh ConfirmDialog on each call and stores it in confirmDialog before showing it.
     */
    public void showCancelFocusDialog(int uId) {
        confirmDialog = buildCancelFocusDialog(uId);
        if (!confirmDialog.isShowing()) {
            confirmDialog.show();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.pk_result_focus1:
                // The tag holds the uid that showResult() set on this button.
                int uId1 = (Integer) view.getTag();
                if (FriendManager.getInstance().isFocused(uId1)) {
                    showCancelFocusDialog(uId1);
                } else {
                    if (NetworkMonitor.isNetworkConnected()) {
                        // 6103 is one of the ids subscribed in showResult(), so the button updates
                        // once the focus event comes back.
                        FriendManager.getInstance().focusUser(uId1, 6103);
                    } else {
                        ToastUtils.showText(HSingApplication.getInstance(), ResourceManager.getInstance().getString(R.string.net_is_invalid_tip));
                    }
                }
                break;
            // Same flow as the first button, for the right-hand player.
            case R.id.pk_result_focus2:
                int uId2 = (Integer) view.getTag();
                if (FriendManager.getInstance().isFocused(uId2)) {
                    showCancelFocusDialog(uId2);
                } else {
                    if (NetworkMonitor.isNetworkConnected()) {
                        FriendManager.getInstance().focusUser(uId2, 6103);
                    } else {
                        ToastUtils.showText(HSingApplication.getInstance(), ResourceManager.getInstance().getString(R.string.net_is_invalid_tip));
                    }
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window dialogWindow = this.getWindow();
        dialogWindow.setContentView(rootView);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        // A fixed 250x310 dp card centred on a dimmed screen.
        lp.width = ScreenUtils.dipToPx(250.0f);
        lp.height = ScreenUtils.dipToPx(310.0f);
        lp.gravity = Gravity.CENTER;
        lp.dimAmount = 0.6f;
        dialogWindow.setAttributes(lp);
        dialogWindow.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        EventBus.getInstance().unregister(this);
    }

    @Override
    public void onEvent(EventBus.EventMessage event) {
        // 更新结果列表中的关注状态
        for (int i = 0; i < 2; i++) {
            if (FriendManager.getInstance().isFocused(uids[i])) {
                Drawable drawable = HSingApplication.getInstance().getResources().getDrawable(R.drawable.result_yes);
                drawable.setBounds(0, 0, ScreenUtils.dipToPx(15.0f), ScreenUtils.dipToPx(10.0f));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    focusButtons[i].setCompoundDrawablesRelative(drawable, null, null, null);
                } else {
                    focusButtons[i].setCompoundDrawables(drawable, null, null, null);
                }
                focusButtons[i].setText(ResourceManager.getInstance().getString(R.string.already_focus));
                focusButtons[i].setTextColor(context.getResources().getColor(R.color.orange));
                focusButtons[i].setBackgroundResource(R.drawable.shape_pk_focused);
                // Text and icon size change between the two states, so the button is asked to
                // remeasure.
                focusButtons[i].requestLayout();
            } else {
                Drawable drawable = HSingApplication.getInstance().getResources().getDrawable(R.drawable.result_focus);
                drawable.setBounds(0, 0, ScreenUtils.dipToPx(11.0f), ScreenUtils.dipToPx(11.0f));
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
                    focusButtons[i].setCompoundDrawablesRelative(drawable,null, null, null);
                } else {
                    focusButtons[i].setCompoundDrawables(drawable,null, null, null);
                }
                focusButtons[i].setText(ResourceManager.getInstance().getString(R.string.focus));
                focusButtons[i].setTextColor(context.getResources().getColor(R.color.pure_white));
                focusButtons[i].setBackgroundResource(R.drawable.shape_pk_focus);
                focusButtons[i].requestLayout();
            }
        }

    }
}
