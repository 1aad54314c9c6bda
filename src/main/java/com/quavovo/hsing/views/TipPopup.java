/*
 * Shows a message in a PopupWindow dropped under an anchor view and keeps that popup in a static
 * field, so the next show or dismiss can close it. Each show schedules its own close on the text
 * view after SHOW_MILLIS, and a touch outside closes it sooner.
 */
package com.quavovo.hsing.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.ScreenUtils;

/**
 * A short hint under a form field (for example "too long"), gone after two seconds or a touch
 * elsewhere. One at a time: a new hint replaces the one showing.
 */
public class TipPopup {
    private static final long SHOW_MILLIS = 2000;
    /**
     * The popup last shown. It is static, so every caller shares it.
     */
    private static PopupWindow current;

    public static void show(Context context, View anchor, int messageId) {
        show(context, anchor, ResourceManager.getInstance().getString(messageId));
    }

    public static void show(Context context, View anchor, String message) {
        // An anchor with no window token is not attached to a window, so nothing is shown and any
        // hint already showing stays.
        if (anchor == null || anchor.getWindowToken() == null) {
            return;
        }
        // Closes the previous hint before the new one is built.
        dismiss();
        TextView textView = new TextView(context);
        int padding = ScreenUtils.dipToPx(context, 8);
        textView.setPadding(padding, padding / 2, padding, padding / 2);
        textView.setBackgroundColor(Color.parseColor("#CC333333"));
        textView.setTextColor(Color.WHITE);
        textView.setText(message);
        final PopupWindow popup = new PopupWindow(textView, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // A background is set, here fully transparent, together with outside-touchable, so that a
        // touch outside closes the popup while the text keeps its own background.
        popup.setOutsideTouchable(true);
        popup.setBackgroundDrawable(new ColorDrawable(0));
        popup.showAsDropDown(anchor);
        current = popup;
        // The delayed close holds its own popup, not current, and checks isShowing first, so a
        // hint that was already replaced or closed is not dismissed twice.
        textView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (popup.isShowing()) {
                    popup.dismiss();
                }
            }
        }, SHOW_MILLIS);
    }

    public static void dismiss() {
        if (current != null && current.isShowing()) {
            current.dismiss();
        }
        current = null;
    }
}
