/*
 * Shows app toasts built from an inflated title-and-message layout, and wraps each toast's
 * internal handler so that exceptions during dispatch are swallowed. The static helpers all end in
 * showCustom, which builds a fresh instance each time, fills icon, message and title, centers the
 * toast and shows it. show() attaches the layout and wraps the handler just before the platform
 * show. The wrapping reaches the framework's private mTN object and its mHandler field through
 * reflection fields looked up once in the static block; if the lookup or the swap fails, the
 * exception is dropped and the toast keeps its own handler. createCustomToast and makeText return
 * plain Toasts with the same wrapping, for callers to show.
 */
package com.quavovo.hsing.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.cwj.hsing.R;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.StringUtils;

import java.lang.reflect.Field;

public class ToastUtils extends Toast {

    /**
     * Wraps the toast's internal handler so exceptions while dispatching are swallowed.
     */
    public static class SafeHandler extends Handler {
        /**
         * The toast's original handler; every message is still handled by it.
         */
        private android.os.Handler wrapped;

        /**
         * Uses the no-argument Handler constructor, so it binds to the calling thread's Looper. On
         * a thread without one it throws, and installHandler catches that.
         */
        public SafeHandler(android.os.Handler base) {
            wrapped = base;
        }

        @Override
        public void dispatchMessage(Message msg) {
            try {
                // The base dispatch runs a posted Runnable or calls handleMessage below, and
                // anything thrown is dropped.
                super.dispatchMessage(msg);
            } catch (Exception e) {
            }
        }

        @Override
        public void handleMessage(Message msg) {
            wrapped.handleMessage(msg);
        }

    }

    private View layoutView = null;
    private TextView titleView;

    private TextView messageView;

    private ToastUtils(Context context) {
        super(context);
        // Inflating with the application context ties the layout to no Activity.
        Context applicationContext = context.getApplicationContext();
        applicationContext.getResources();

        layoutView = LayoutInflater.from(applicationContext).inflate(R.layout.toast_layout, null);
        TextView tipText = (TextView)layoutView.findViewById(R.id.toast_layout_title);
        // tipText and titleView are the same view, so the title starts out as the tip text until
        // setTitle replaces it.
        tipText.setText(ResourceManager.getInstance().getString(R.string.tip_hsing));
        titleView = (TextView)layoutView.findViewById(R.id.toast_layout_title);

        messageView = (TextView)layoutView.findViewById(R.id.toast_layout_text);

    }

    public static void showText(Context context, CharSequence text) {
        // Plain text goes in as the title, and the message line stays hidden.
        showCustom(context, null, null, text);
    }

    public static void showTextRes(Context context, int resId) {
        showCustom(context, null, null, ResourceManager.getInstance().getString(resId));
    }

    public static void showResText(Context context, int resId) {
        showTextRes(context, resId);
    }

    public static void show(Context context, CharSequence text) {
        showText(context, text);
    }

    public static void showTextResource(Context c, int errorType) {
        // The error type is turned into text by StringUtils before being shown as the title.
        showText(c, StringUtils.getErrorMessage(errorType));
    }

    public static void showWithIcon(Context context, Drawable icon, CharSequence title) {
        showCustom(context, icon, null, title);
    }

    public static void showWithResources(Context context, Integer icon, Integer message, Integer title) {
        Drawable iconDrawable = null;
        // A null id is skipped, so each of icon, message and title can be left out.
        if (icon != null) {
            iconDrawable = context.getResources().getDrawable(icon);
        }
        CharSequence messageStr = message != null ? ResourceManager.getInstance().getString(message) : null;
        CharSequence titleStr = title != null ? ResourceManager.getInstance().getString(title) : null;
        ToastUtils.showCustom(context, iconDrawable, messageStr, titleStr);
    }

    public static void showTip(Context context, Integer icon, Integer message, Integer title) {
        showWithResources(context, icon, message, title);
    }

    public static void showCustom(Context context, Drawable icon, CharSequence message, CharSequence title) {
        ToastUtils toastUtils = new ToastUtils(context.getApplicationContext());
        if (icon != null) {
            // The drawable may still lack bounds here; setIcon below sizes it and sets it again.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                toastUtils.getTitleView().setCompoundDrawablesRelative(icon, null, null, null);
            else
                toastUtils.getTitleView().setCompoundDrawables(icon, null, null, null);
            toastUtils.setIcon(icon);
        } else {
            toastUtils.getTitleView().setCompoundDrawables(null, null, null, null);
        }

        // A null or empty message hides the message line, and a null title keeps the tip text set
        // in the constructor.
        if (message != null && !TextUtils.isEmpty(message)) {
            toastUtils.getMessageView().setVisibility(View.VISIBLE);
            toastUtils.getMessageView().setText(message);
        } else {
            toastUtils.getMessageView().setVisibility(View.GONE);
        }
        if (title != null) {
            toastUtils.setTitle(title);
        }
        toastUtils.setGravity(Gravity.CENTER, 0, 0);
        toastUtils.show();
    }

    public void setIcon(Drawable icon) {

        // Compound drawables are drawn only within their bounds, so the icon is sized to its
        // intrinsic dimensions first.
        icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            titleView.setCompoundDrawablesRelative(icon, null, null, null);
        else
            titleView.setCompoundDrawables(icon, null, null, null);
    }

    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }

    private TextView getTitleView() {
        return titleView;
    }

    private TextView getMessageView() {
        return messageView;
    }

    @Override
    public void setText(int resId) {
        messageView.setText(resId);
    }

    @Override
    public void setText(CharSequence s) {
        // Empty or null text hides the message line instead of leaving a blank gap.
        if (TextUtils.isEmpty(s)) {
            messageView.setVisibility(View.GONE);
        } else {
            messageView.setVisibility(View.VISIBLE);
        }
        messageView.setText(s);
    }

    @Override
    public void show() {

        setView(layoutView);

        // The handler is swapped on each show, after setView and before the platform takes the
        // toast.
        installHandler(this);

        super.show();
    }

    public static Toast createCustomToast(Context context, int stringResId, int duration) {
        Context applicationContext = context.getApplicationContext();
        Toast toast = new Toast(applicationContext);

        LayoutInflater layoutInflater = (LayoutInflater) applicationContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View layoutView = layoutInflater.inflate(R.layout.custom_toast, null);

        final TextView toastText = (TextView) layoutView.findViewById(R.id.tv_custom_toast);


        String resStr = ResourceManager.getInstance().getString(stringResId);
        toastText.setText(resStr);


        toast.setView(layoutView);
        toast.setDuration(duration);
        installHandler(toast);
        return toast;

    }

    public static Toast makeText(Context context, int resId, int duration) {
        // The application context avoids holding the caller's context in the toast.
        Toast t=Toast.makeText(context.getApplicationContext(), resId, duration);
        ToastUtils.installHandler(t);
        return t;
    }



    private static void installHandler(Toast toast) {
        try {
            // toastTnField is null if the static lookup failed; the resulting exception is caught,
            // and the toast keeps its original handler.
            Object tn = toastTnField.get(toast);
            Handler preHandler = (Handler) toastHandlerField.get(tn);
            SafeHandler safeHandler = new SafeHandler(preHandler);
            toastHandlerField.set(tn, safeHandler);
        } catch (Exception e) {
        }
    }


    private static Field toastTnField;
    private static Field toastHandlerField;

    static {
        try {
            // Looked up once per class load; if either field is missing, both stay unusable and
            // every installHandler call becomes a no-op.
            toastTnField = Toast.class.getDeclaredField("mTN");
            toastTnField.setAccessible(true);
            toastHandlerField = toastTnField.getType().getDeclaredField(
                    "mHandler");
            toastHandlerField.setAccessible(true);
        } catch (Exception e) {
        }
    }

}
