/*
 * Dialog for the room's "screen control" gift feature. It shows who currently holds the screen and
 * lets the user take control by sending gifts. setControlInfo fills one of two layouts and stores
 * the room id, gift count and target user. show() uses that room id to decide whether the "watch"
 * button is needed. Pressing a control button checks the target user and gift resources, then
 * replaces this dialog with a confirm dialog. Confirming posts event -111 with the count and user.
 * The gift itself always comes from ControlScreenView.sharedGift. The rule lines carry clickable
 * spans that open a web page chosen by room type.
 */
package com.quavovo.hsing.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cwj.hsing.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.activity.BaseWebViewActivity;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.model.KRoom;
import com.quavovo.hsing.model.KRoomUserInfo;
import com.quavovo.hsing.utils.GiftResManager;
import com.quavovo.hsing.utils.KRoomHandler;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.ScreenUtils;
import com.quavovo.hsing.utils.ApiConfig;
import com.quavovo.hsing.utils.SpanLinkMovementMethod;
import com.quavovo.hsing.views.BaseDialog;
import com.quavovo.hsing.views.ConfirmDialog;
import com.quavovo.hsing.views.ControlScreenView;
import com.quavovo.hsing.views.DialogHandle;
import com.quavovo.hsing.views.RoundImageView;
import com.quavovo.hsing.views.ToastUtils;

import java.util.Locale;

public class ScreenControlDialog extends BaseDialog implements View.OnClickListener {

    private View contentView;
    private RoundImageView portrait1, portrait2;
    private TextView name1, name2;
    private ImageView giftIcon1, giftIcon2, giftIcon3;
    private TextView giftText1, giftText2, giftText3;
    private TextView watchText, controlText, controlText2;
    private LinearLayout giftLayout, infoLayout;
    private RelativeLayout controlPopup,popupingLayout;
    private LinearLayout popupingLinear;

    /**
     * Target of a control purchase, set by setControlInfo. When it is null, the control buttons
     * only show a failure toast.
     */
    private KRoomUserInfo userInfo;
    /**
     * Created on first use and reused. Its cancel button is set once, while the message and
     * confirm action are replaced on every showControlConfirm call.
     */
    private ConfirmDialog confirmDialog;
    private Context context;
    private TextView sendText1, sendText2, sendText3, rule1Text, rule2Text;
    /**
     * kroomId is the room the shown control belongs to and feeds both show() and the watch event.
     * giftCount is the number used for the price and posted on confirm.
     */
    private int kroomId, giftCount;

    public ScreenControlDialog(Context context) {
        super(context, R.style.dialog);
        this.context = context;
        setCanceledOnTouchOutside(true);
        setCancelable(true);
        contentView = View.inflate(context, R.layout.dialog_control_screen, null);
        portrait1 = findView(R.id.control_screen_portrait1);
        portrait2 = findView(R.id.control_screen_portrait2);
        name1 = findView(R.id.control_screen_name1);
        name2 = findView(R.id.control_screen_name2);
        giftIcon1 = findView(R.id.control_screen_gift_iv1);
        giftText1 = findView(R.id.control_screen_gift_tv1);
        giftIcon2 = findView(R.id.control_screen_gift_iv2);
        giftText2 = findView(R.id.control_screen_gift_tv2);
        watchText = findView(R.id.control_screen_watch);
        watchText.setText(ResourceManager.getInstance().getString(R.string.watch));
        controlText = findView(R.id.control_screen_control);
        controlText.setText(ResourceManager.getInstance().getString(R.string.control_screen_control));
        // The three popup containers also get this listener; their ids match no case in onClick,
        // so a tap on them does nothing beyond consuming the touch.
        controlPopup = (RelativeLayout) findView(R.id.control_screen_popup);
        controlPopup.setOnClickListener(this);
        popupingLayout = (RelativeLayout)findView(R.id.rl_screen_popuping);
        popupingLayout.setOnClickListener(this);
        popupingLinear = (LinearLayout)findView(R.id.ll_screen_popuping);
        popupingLinear.setOnClickListener(this);
        controlText2 = (TextView) findView(R.id.control_screen_control2);
        controlText2.setText(ResourceManager.getInstance().getString(R.string.control_screen_control));
        giftIcon3 = findView(R.id.control_screen_gift_iv3);
        giftText3 = findView(R.id.control_screen_gift_tv3);
        sendText1 = findView(R.id.control_screen_gift_send);
        sendText2 = findView(R.id.control_screen_gift_send2);
        sendText3 = findView(R.id.control_screen_gift_send3);
        rule1Text = findView(R.id.control_screen_rule1);
        rule2Text = findView(R.id.control_screen_rule2);
        giftLayout = findView(R.id.control_screen_gift_ll);
        infoLayout = findView(R.id.control_screen_info);

        watchText.setOnClickListener(this);
        controlText.setOnClickListener(this);
        controlText2.setOnClickListener(this);

        // Each rule line gets its own span instance with a different link colour.
        // SpanLinkMovementMethod is what routes taps to the span's onClick.
        SpannableString spanString = buildRuleText(new BlueRuleSpan(context));
        rule1Text.setText(spanString);
        rule1Text.setMovementMethod(SpanLinkMovementMethod.getInstance());
        spanString = buildRuleText(new GoldRuleSpan(context));
        rule2Text.setText(spanString);
        rule2Text.setMovementMethod(SpanLinkMovementMethod.getInstance());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.control_screen_control:
            case R.id.control_screen_control2:
                // The target-user check is the same in both branches; only the toast text differs,
                // picking the radio or karaoke wording from the current room type.
                if (KRoomHandler.getInstance().getRoom().isRadio()) {
                    if (userInfo == null) {
                        ToastUtils.showTextRes(HSingApplication.getInstance(), R.string.radio_control_fail);
                        return;
                    }
                } else if (userInfo == null) {
                    ToastUtils.showTextRes(HSingApplication.getInstance(), R.string.k_control_fail);
                    return;
                }

                // Gifts with a resource URL need their downloaded resource before control can
                // start. While GiftResManager lacks resource_idx, the user is told resources are
                // loading. Gifts with an empty URL skip this check.
                if (!TextUtils.isEmpty(ControlScreenView.sharedGift.resource_url)
                        && !GiftResManager.getInstance().hasResource(ControlScreenView.sharedGift.resource_idx)) {
                    ToastUtils.showTextRes(HSingApplication.getInstance(), R.string.resources_loading);
                    return;
                }
                // Moves to the confirmation step, which first dismisses this dialog.
                showControlConfirm(userInfo);
                break;
            // Watching means switching to the room where the control is happening, so only the
            // room id is sent in the 6601 bundle.
            case R.id.control_screen_watch:
                dismiss();
                Bundle bundle = new Bundle();
                bundle.putInt("extra_kroom_id", kroomId);
                EventBus.EventMessage message = new EventBus.EventMessage(6601);
                message.payloadI = bundle;
                EventBus.getInstance().post(message);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        window.setContentView(contentView);
        WindowManager.LayoutParams params = window.getAttributes();
        // These 355 dp are only the first-create height; show() replaces the height with the
        // measured content height each time.
        params.width = ScreenUtils.dipToPx(268.67f);
        params.height = ScreenUtils.dipToPx(355);
        params.gravity = Gravity.CENTER;
        params.dimAmount = 0.6f;
        window.setAttributes(params);
        window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
    }

    @Override
    public void show() {
        // Compares the stored kroomId with the current room, so setControlInfo must run before
        // show(). If they match, the user is already in that room. The watch button is hidden and
        // the gift and info blocks move down (23.3 dp and 76 dp instead of 13.3 dp and 62 dp) to
        // fill its space.
        if (kroomId == KRoomHandler.getInstance().getRoom().getRid()) {
            watchText.setVisibility(View.GONE);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) giftLayout.getLayoutParams();
            layoutParams.topMargin = ScreenUtils.dipToPx(23.3f);
            RelativeLayout.LayoutParams layoutParams2 = (RelativeLayout.LayoutParams) infoLayout.getLayoutParams();
            layoutParams2.topMargin = ScreenUtils.dipToPx(76);
            popupingLayout.setBackgroundResource(R.drawable.zl_bottom_three);
        } else {
            watchText.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) giftLayout.getLayoutParams();
            layoutParams.topMargin = ScreenUtils.dipToPx(13.3f);
            RelativeLayout.LayoutParams layoutParams2 = (RelativeLayout.LayoutParams) infoLayout.getLayoutParams();
            layoutParams2.topMargin = ScreenUtils.dipToPx(62);
            popupingLayout.setBackgroundResource(R.drawable.zl_bottom_two);
        }
        // The margins and background are adjusted before the window shows, so the first layout
        // pass already uses them.
        super.show();
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        // The content is measured with unspecified bounds after show(), because onCreate (run
        // inside show) sets the fixed height. The window is then resized to the measured height,
        // e.g. shorter with the watch button gone.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        contentView.measure(widthSpec, heightSpec);
        layoutParams.height = contentView.getMeasuredHeight();
        getWindow().setAttributes(layoutParams);
        // The dim is raised to 0.7 on every show, over the 0.6 set in onCreate.
        getWindow().setDimAmount(0.7f);
    }

    /**
     * Builds "<rule text><link text>". The rule text is the radio variant when the current room is
     * a radio room. The control_screen_rule2 string is appended as the link part. The span covers
     * exactly that appended substring.
     */
    private SpannableString buildRuleText(ClickableSpan span) {
        String url = ResourceManager.getInstance().getString(R.string.control_screen_rule2);
        SpannableString spannableString;
        int nameRes = R.string.control_screen_rule1;
        KRoom currentRoom = KRoomHandler.getInstance().getRoom();
        if (currentRoom != null && currentRoom.isRadio()) {
            nameRes = R.string.control_screen_rule1_talk;
        }
        spannableString = new SpannableString(ResourceManager.getInstance().getString(nameRes)
                + url);

        String spanText = spannableString.toString();
        // indexOf returns the first match, so the span lands on the appended part as long as the
        // rule text does not already contain that same string.
        int index = spanText.indexOf(url);
        spannableString.setSpan(span, index, index + url.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return spannableString;
    }

    /**
     * The unchecked cast lets callers assign without a cast; a view of the wrong type fails with
     * ClassCastException at the assignment.
     */
    private <T extends View> T findView(int id) {
        return (T) contentView.findViewById(id);
    }

    private void openWebView() {
        KRoom currentRoom = KRoomHandler.getInstance().getRoom();
        Intent intent = new Intent(context, BaseWebViewActivity.class);
        // Radio rooms open radioScreenSecUrl and all other rooms open radioScreenUrl. The page is
        // read from the current room at click time, not when the span was built.
        intent.putExtra("base_webview_url", currentRoom.isRadio() ? ApiConfig.radioScreenSecUrl : ApiConfig.radioScreenUrl);
        // FLAG_ACTIVITY_NEW_TASK lets startActivity work even when the stored context is not an
        // Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public Activity getActivity() {
        // The cast throws unless the dialog was built with an Activity context.
        return (Activity) context;
    }

    /**
     * Link style for the second rule line: gold_yellow and underlined. A tap opens the rules page
     * through openWebView.
     */
    public class GoldRuleSpan extends ClickableSpan {
        private Context context;

        public GoldRuleSpan(Context ctx) {
            context = ctx;
        }

        @Override
        public void onClick(View widget) {
            openWebView();
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setColor(context.getResources().getColor(R.color.gold_yellow));
            ds.setUnderlineText(true);
        }
    }

    /**
     * Same behaviour as GoldRuleSpan, but drawn in blue_gray for the first rule line.
     */
    public class BlueRuleSpan extends ClickableSpan {
        private Context context;

        public BlueRuleSpan(Context ctx) {
            context = ctx;
        }

        @Override
        public void onClick(View widget) {
            openWebView();
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setColor(context.getResources().getColor(R.color.blue_gray));
            ds.setUnderlineText(true);
        }
    }

    // Without both names only the single control popup is shown
    public void setControlInfo(int kroomId, String fromName, String toName, int fromGiftNum, int producttype,
                         String avatarFrom, String avatarTo, String giftImage, int giftNum, String giftName, KRoomUserInfo userInfo) {
        // Stores the fields that show() and onClick read. giftNum becomes giftCount, so it also
        // drives the confirm price and the posted count.
        this.kroomId = kroomId;
        giftCount = giftNum;
        this.userInfo = userInfo;
        if (fromName == null || toName == null) {
            controlPopup.setVisibility(View.VISIBLE);
            popupingLayout.setVisibility(View.GONE);
            popupingLinear.setVisibility(View.GONE);
            // The single popup takes its icon from sharedGift, not the giftImage argument, and
            // shows the giftCount total.
            ImageLoader.getInstance().displayImage(ControlScreenView.sharedGift.mImage, giftIcon3, HSingApplication.optionsGift);
            giftText3.setText(String.format(Locale.US, ResourceManager.getInstance().getString(R.string.x_d), giftCount));
            String name = "";
            // Falls back to an empty name when no target user is known, so the format still fills
            // its placeholder.
            if (this.userInfo != null)
                name = this.userInfo.getName();
            sendText3.setText(String.format(Locale.US, ResourceManager.getInstance().getString(R.string.give2_s), name));
        } else {
            popupingLayout.setVisibility(View.VISIBLE);
            popupingLinear.setVisibility(View.VISIBLE);
            controlPopup.setVisibility(View.GONE);
            ImageLoader.getInstance().displayImage(avatarFrom, portrait1, HSingApplication.optionsDefault);
            ImageLoader.getInstance().displayImage(avatarTo, portrait2, HSingApplication.optionsDefault);
            name1.setText(fromName);
            name2.setText(toName);
            // The two-person layout draws both gift icons from the same image. Only the counts
            // differ: fromGiftNum is the current holder's count and giftNum is the count the user
            // would send.
            ImageLoader.getInstance().displayImage(giftImage, giftIcon1);
            giftText1.setText(String.format(Locale.US, ResourceManager.getInstance().getString(R.string.x_d), fromGiftNum));
            ImageLoader.getInstance().displayImage(giftImage, giftIcon2);
            giftText2.setText(String.format(Locale.US, ResourceManager.getInstance().getString(R.string.x_d), giftNum));
            sendText1.setText(String.format(Locale.US, ResourceManager.getInstance().getString(R.string.send2_s), giftName));
            String name = "";
            if (this.userInfo != null)
                name = this.userInfo.getName();
            sendText2.setText(String.format(Locale.US, ResourceManager.getInstance().getString(R.string.give2_s), name));
        }
    }

    /**
     * Closes this dialog before showing the confirmation, so only one of the two is on screen.
     */
    private void showControlConfirm(final KRoomUserInfo info) {
        dismiss();
        if (confirmDialog == null) {
            confirmDialog = new ConfirmDialog(context);
            confirmDialog.setGravity(Gravity.CENTER);
            confirmDialog.setCancelButton(ResourceManager.getInstance().getString(R.string.cancel), new ItemSelectListener() {
                @Override
                public void onItemSelected(DialogHandle handle, int index) {
                    handle.cancel();
                }
            });
        }

        // The price is giftCount × sharedGift.mPrice plus a unit string: "coin" currency uses the
        // coins text and any other value uses the beans text. For example, 3 gifts at 10 each
        // gives "30" followed by the coins text.
        String price = ControlScreenView.sharedGift.currency.equals("coin")
                ? "" + giftCount * ControlScreenView.sharedGift.mPrice + ResourceManager.getInstance().getString(R.string.coins_you_have)
                : "" + giftCount * ControlScreenView.sharedGift.mPrice + ResourceManager.getInstance().getString(R.string.beans_you_have);
        confirmDialog.setMessage(String.format(Locale.US,
                ResourceManager.getInstance().getString(R.string.sure_control), price, ControlScreenView.sharedGift.mName, giftCount, info.getName()));
        // A new listener is set each time, so the confirm action captures this call's info.
        // giftCount is read from the field when the button is pressed.
        confirmDialog.setConfirmButton(ResourceManager.getInstance().getString(R.string.confirm), new ItemSelectListener() {
            @Override
            public void onItemSelected(DialogHandle handle, int index) {
                handle.cancel();
                // Event -111 carries the gift count in payloadH and the target user in payloadI.
                // Handling happens in whatever EventBus subscriber takes this code.
                EventBus.EventMessage message = new EventBus.EventMessage(-111);
                message.payloadH = giftCount;
                message.payloadI = info;
                EventBus.getInstance().post(message);
            }
        });
        confirmDialog.show();
    }

}
