/*
 * A full-screen daily sign-in dialog that lays out day tiles and a tip, then hands any reward to a
 * follow-up popup once it closes. The static signInShowing flag allows only one instance on
 * screen, and plain show() never opens it. showDialog(true) shows the dialog and subscribes to
 * event 10107. Tapping sign in shows a loading dialog and calls SignInManager; the 10107 event
 * caches the reward and dismisses this dialog. onDismiss then shows a treasure popup or a
 * SignInBeanDialog for that reward and clears the flag. Detaching from the window unregisters the
 * subscription.
 */
package com.quavovo.hsing.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cwj.hsing.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.activity.BaseWebViewActivity;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.utils.ActivityNavigator;
import com.quavovo.hsing.utils.ApiConfig;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.ScreenUtils;
import com.quavovo.hsing.utils.SignInManager;
import com.quavovo.hsing.views.BaseDialog;
import com.quavovo.hsing.views.LoadingDialog;
import com.quavovo.hsing.views.card.TreasurePopup;

import java.util.ArrayList;
import java.util.Locale;

public class SignInDialog extends BaseDialog implements View.OnClickListener, EventBus.EventSubscriber, DialogInterface.OnDismissListener {

    // A plain show() never displays this dialog; showDialog(true) does
    @Override
    public void show() {
        showDialog(false);
    }

    /**
     * Static, so it is shared by all instances: showDialog sets it and onDismiss clears it,
     * blocking a second SignInDialog while one is up.
     */
    private static boolean signInShowing = false;

    private Context context;
    private View dialogView;
    private LinearLayout daysLayout;
    private final View animLayout;
    private final View animBgView;
    private final TextView signButton;
    private final TextView tipTextView;
    private final TextView vipTextView;
    private LoadingDialog loadingDialog;

    /**
     * Set only by a successful 10107 event, consumed and cleared in onDismiss.
     */
    private SignInManager.SignInReward cacheReward;
    private TreasurePopup treasurePopup;

    public SignInDialog(Context context) {
        super(context, R.style.check_in_dialog);
        this.context = context;
        loadingDialog = new LoadingDialog(getContext());
        dialogView = View.inflate(context, R.layout.dialog_sign_in, null);
        // Root clicks reach onClick, but they dismiss only if the root's id is dialog_sign_layout.
        dialogView.setOnClickListener(this);
        daysLayout = (LinearLayout) dialogView.findViewById(R.id.sign_in_days_layout);
        tipTextView = (TextView) dialogView.findViewById(R.id.sign_in_tip_tv);
        signButton = (TextView) dialogView.findViewById(R.id.sign_in_tv);
        signButton.setOnClickListener(this);
        signButton.setText(HSingApplication.getResString(R.string.sign_in));
        animBgView = dialogView.findViewById(R.id.sign_anim_bg_view);
        // The animation layers start hidden; hideAnimation is the only shown code that changes
        // them, and it hides them again.
        animBgView.setVisibility(View.GONE);
        animBgView.setOnClickListener(this);
        animLayout = dialogView.findViewById(R.id.sign_anim_layout);
        animLayout.setVisibility(View.GONE);

        vipTextView = (TextView) dialogView.findViewById(R.id.sign_in_vip_tv);
        vipTextView.setOnClickListener(this);

        this.setOnDismissListener(this);
    }

    private void openRulesPage() {
        Intent intent = new Intent(getContext(), BaseWebViewActivity.class);
        intent.putExtra("base_webview_url", ApiConfig.memberUrl);
        getContext().startActivity(intent);
    }

    private void hideAnimation() {
        animBgView.setVisibility(View.GONE);
        animLayout.setVisibility(View.GONE);
    }

    public void showDialog(boolean show) {
        // Returns early if this instance is already showing or if any instance holds the static
        // flag.
        if (isShowing() || signInShowing) {
            return;
        }
        // A false argument, which show() always passes, leaves the dialog hidden.
        if (!show) {
            return;
        }
        super.show();
        signInShowing = true;
        // The subscription covers only code 10107 and lasts until onDetachedFromWindow unregisters
        // it.
        EventBus.getInstance().register(this, new int[]{10107});
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.sign_in_tv:
                signIn();
                break;
            case R.id.sign_anim_bg_view:
                hideAnimation();
                break;
            case R.id.sign_in_vip_tv:
                openRulesPage();
                break;
            case R.id.dialog_sign_layout:
                dismiss();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setContentView(dialogView);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        // The window fills the screen with no dim, so the layout draws its own backdrop.
        lp.dimAmount = 0f;
        getWindow().setAttributes(lp);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventBus.getInstance().unregister(this);
        hideAnimation();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // A box reward takes precedence over beans. Either follow-up needs a top activity; without
        // one, the reward is dropped.
        if (cacheReward != null) {
            if (cacheReward.box != null) {
                if (treasurePopup == null) {
                    // The popup is built once and reused, centred on the top activity's decor view.
                    treasurePopup = new TreasurePopup(context);
                }
                Activity topActivity = ActivityNavigator.getTopActivity();
                if (topActivity != null) {
                    treasurePopup.showTreasure(cacheReward.box);
                    treasurePopup.showAtLocation(topActivity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
                }
            } else {
                Activity top = ActivityNavigator.getTopActivity();
                if (top != null) {
                    SignInBeanDialog dialog1 = new SignInBeanDialog(top);
                    dialog1.setBeanCount(cacheReward.beans);
                    dialog1.show();
                }
            }
        }
        // The cache and the flag are cleared on every dismiss, so a reward is shown at most once
        // and a later showDialog(true) can proceed.
        cacheReward = null;
        signInShowing = false;
    }

    public static class SignInDay {
        public int day;
        public boolean selected;
        public boolean signed;
        public int beans;
    }

    public void updateData(boolean can_sign, int signed_days, int need_vip_days, ArrayList<SignInDay> days, int vip_type, int vip_days, double vip_discount, String url) {
        // A null days list returns before anything is changed, leaving the previous button state,
        // tip and tiles in place.
        if (days == null) {
            return;
        }
        updateVipTip(vip_type, vip_days, vip_discount);

        signButton.setEnabled(can_sign);

        int pos = 0;
        SpannableStringBuilder stringBuilder = null;
        // When no VIP days are needed, the VIP link is hidden and the tip gets a suffix that
        // depends on can_sign; otherwise a two-value tip is used. Each branch takes its highlight
        // start from its own integer resource.
        if (need_vip_days == 0) {
            vipTextView.setVisibility(View.GONE);
            String vipText = HSingApplication.getResString(can_sign ? R.string.sign_tip2_need : R.string.sign_tip2_not_need);
            String tip = String.format(Locale.US, HSingApplication.getResString(R.string.sign_tip2), signed_days) + vipText;
            stringBuilder = new SpannableStringBuilder(tip);
            pos = getContext().getResources().getInteger(R.integer.sign_dialog_vip_start);
            if (can_sign) {
                // Only when signing is possible, the image is loaded at 115.34dp square with no
                // listener.
                ImageLoader.getInstance().loadImage(url, new ImageSize(ScreenUtils.dipToPx(115.34f), ScreenUtils.dipToPx(115.34f)), (ImageLoadingListener) null);
            }
        } else {
            vipTextView.setVisibility(View.VISIBLE);
            String tip = String.format(Locale.US, HSingApplication.getResString(R.string.sign_tip), signed_days, need_vip_days);
            stringBuilder = new SpannableStringBuilder(tip);
            pos = getContext().getResources().getInteger(R.integer.sign_dialog_start);
        }
        // The highlight covers as many characters as signed_days has digits. For example,
        // signed_days 12 with pos 5 gives the range 5 to 7, covering "12", provided the number
        // starts at pos in the formatted text.
        int pos2 = String.valueOf(signed_days).toCharArray().length + pos;
        // A fixed colour int and a 23dp text size are applied to the same range.
        stringBuilder.setSpan(new ForegroundColorSpan(-44988), pos, pos2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        stringBuilder.setSpan(new AbsoluteSizeSpan(ScreenUtils.dipToPx(23.0f)), pos, pos2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tipTextView.setText(stringBuilder);

        // Tiles are rebuilt from scratch on each call, so repeated updates do not stack up.
        daysLayout.removeAllViews();
        for (int i = 0; i < days.size(); i++) {
            SignInDay day = days.get(i);
            // Inflating with the parent but without attaching generates LinearLayout params, which
            // the cast on the next line needs.
            RelativeLayout layout = (RelativeLayout) LayoutInflater.from(getContext()).inflate(R.layout.sign_in_day_layout, daysLayout, false);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) layout.getLayoutParams();
            // Every tile except the last gets a 6dp end gap, so 7 days produce 6 gaps.
            if (i != days.size() - 1) {
                // setMarginEnd exists from API 17; older versions fall back to rightMargin.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    lp.setMarginEnd(ScreenUtils.dipToPx(6.0f));
                } else {
                    lp.rightMargin = ScreenUtils.dipToPx(6.0f);
                }
            }
            daysLayout.addView(layout, lp);

            TextView tv_day = (TextView) layout.findViewById(R.id.day_layout_day_tv);
            ImageView iv_stroke = (ImageView) layout.findViewById(R.id.day_layout_stroke_iv);
            TextView tv_beans = (TextView) layout.findViewById(R.id.day_layout_beans_tv);
            ImageView iv_beans = (ImageView) layout.findViewById(R.id.day_layout_bean_iv);
            View shadow = layout.findViewById(R.id.day_layout_shadow);
            ImageView iv_signed = (ImageView) layout.findViewById(R.id.day_layout_signed_iv);

            tv_day.setText(String.valueOf(day.day));
            // Zero or negative bean counts leave the tile's bean text as inflated.
            if (day.beans > 0) {
                tv_beans.setText("+" + day.beans);
            }
            // Day 5 gets a different bean drawable.
            if (day.day == 5) {
                iv_beans.setBackgroundResource(R.drawable.sign_in_baoxiang);
            }

            // Signed days are dimmed to 0.5 alpha with the shadow and check visible and the stroke
            // hidden. Unsigned days use full alpha with the selected stroke, or 0.7 alpha with the
            // normal stroke.
            if (day.signed) {
                tv_day.setAlpha(0.5f);
                iv_beans.setAlpha(0.5f);
                tv_beans.setAlpha(0.5f);
                shadow.setVisibility(View.VISIBLE);
                iv_signed.setVisibility(View.VISIBLE);
                iv_stroke.setVisibility(View.INVISIBLE);
            } else {
                if (day.selected) {
                    tv_day.setAlpha(1.0f);
                    iv_beans.setAlpha(1.0f);
                    tv_beans.setAlpha(1.0f);
                    iv_stroke.setBackgroundResource(R.drawable.shape_sign_day_selected);
                } else {
                    tv_day.setAlpha(0.7f);
                    iv_beans.setAlpha(0.7f);
                    tv_beans.setAlpha(0.7f);
                    iv_stroke.setBackgroundResource(R.drawable.shape_sign_day_normal);
                }
            }
        }
    }

    private void updateVipTip(int type, int days, double discount) {
        SpannableString tip;
        // With type 1, the discount becomes a whole-number percent; for example, 0.5 gives "50%".
        // Any other type uses the fixed VIP text.
        if (type == 1) {
            tip = new SpannableString(String.format(Locale.US, ResourceManager.getInstance().getString(R.string.sign_in_vip2), days, (int) (discount * 100) + "%"));
        } else {
            tip = new SpannableString(ResourceManager.getInstance().getString(R.string.sign_in_vip));
        }
        String vipTag = HSingApplication.getResString(R.string.sign_in_vip_tag);
        // The tag must occur in the tip, because indexOf returns -1 otherwise and setSpan rejects
        // that range.
        int start = tip.toString().indexOf(vipTag);
        tip.setSpan(new ForegroundColorSpan(HSingApplication.getResColor(R.color.pure_white)), start, start + vipTag.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
        vipTextView.setText(tip);
    }

    @Override
    public void onEvent(EventBus.EventMessage message) {
        // The loading dialog closes and this dialog dismisses on every 10107 event, but a reward
        // is cached only when the event reports success and carries data.
        if (message.code == 10107) {
            loadingDialog.dismiss();
            if (message.success && message.data != null) {
                cacheReward = (SignInManager.SignInReward) message.data;
            }
            dismiss();
        }
    }

    /**
     * The result comes back asynchronously as event 10107, which onEvent handles.
     */
    private void signIn() {
        loadingDialog.show();
        SignInManager.getInstance().signIn();
    }
}
