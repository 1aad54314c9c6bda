/*
 * Shows a level change as a title, two formatted levels joined by an arrow and a reward count,
 * then closes itself three seconds after it is shown. Subclasses choose only the title string;
 * setData fills the rest, and showAtLocation starts the timer that dismiss cancels.
 */
package com.quavovo.hsing.views.popup;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.cwj.hsing.R;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.views.card.BasePopupWindow;

import java.util.Locale;

/**
 * A level change announced by the server (an IM toast): title, "Level a -> Level b" and the
 * reward. It closes itself after a few seconds.
 */
public abstract class LevelToastPopup extends BasePopupWindow {
    private static final long SHOW_MILLIS = 3000;

    private final TextView changeText;
    private final TextView numText;
    /**
     * The same Runnable instance is posted and removed, so removeCallbacks in dismiss can find it.
     */
    private final Runnable autoDismiss = new Runnable() {
        @Override
        public void run() {
            dismiss();
        }
    };

    protected LevelToastPopup(Activity activity, int titleId) {
        super(activity);
        View contentView = LayoutInflater.from(activity).inflate(R.layout.popup_level_toast, null);
        setContentView(contentView);
        setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        setDimBackground(false);
        ((TextView) contentView.findViewById(R.id.popup_level_title_tv)).setText(
                ResourceManager.getInstance().getString(titleId));
        changeText = (TextView) contentView.findViewById(R.id.popup_level_change_tv);
        numText = (TextView) contentView.findViewById(R.id.popup_level_num_tv);
    }

    /** num: the reward (none when 0); from, to: the old and the new level. */
    public void setData(int num, int from, int to) {
        String format = ResourceManager.getInstance().getString(R.string.level_d);
        // Locale.US keeps the digits ASCII; for example, from 3 and to 4 gives format(3) + "  →  "
        // + format(4).
        changeText.setText(String.format(Locale.US, format, from) + "  \u2192  " + String.format(Locale.US, format, to));
        numText.setText("+" + num);
        // A reward of 0 or less is still written but hidden.
        numText.setVisibility(num > 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        super.showAtLocation(parent, gravity, x, y);
        // Posted after the window shows, so the three seconds count from the moment it appears.
        getContentView().postDelayed(autoDismiss, SHOW_MILLIS);
    }

    @Override
    public void dismiss() {
        // Cancelling first keeps a pending timer from dismissing again after a manual close.
        getContentView().removeCallbacks(autoDismiss);
        super.dismiss();
    }
}
