/*
 * Builds one row for each entry in LIMITS, tags each row with its number, and highlights the row
 * equal to the limit last given through setMicLimit. Any click, on a row or on cancel, closes the
 * popup. Only a row whose number differs from micLimit sends that number, as a string, to
 * KRoomJNI.changeMicLimit. micLimit itself changes only through setMicLimit.
 */
package com.quavovo.hsing.views.card;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cwj.hsing.R;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.ScreenUtils;

import JNI.pack.KRoomJNI;

import java.util.Locale;

/**
 * Bottom picker of how many songs the room's mic queue may hold. Picking a value sends it to the
 * room (KRoomJNI.changeMicLimit); the room's answer updates the settings screen.
 */
public class MicLimitPopup extends BasePopupWindow implements View.OnClickListener {
    /**
     * The choices, in display order; a room limit not in this list leaves no row highlighted.
     */
    private static final int[] LIMITS = {5, 10, 20, 30, 50};

    private final LinearLayout itemsLayout;
    /**
     * Starts at 0, which matches no entry in LIMITS, so no row is highlighted until setMicLimit is
     * called.
     */
    private int micLimit;

    public MicLimitPopup(Activity activity) {
        super(activity);
        View contentView = LayoutInflater.from(activity).inflate(R.layout.pop_mic_limit, null);
        setContentView(contentView);
        itemsLayout = (LinearLayout) contentView.findViewById(R.id.pop_mic_limit_items_ll);
        contentView.findViewById(R.id.pop_mic_limit_cancel_tv).setOnClickListener(this);
        // item_d is used as a format string whose one argument is the limit; Locale.US keeps the
        // digits ASCII whatever the device locale.
        String format = ResourceManager.getInstance().getString(R.string.item_d);
        for (int limit : LIMITS) {
            TextView item = new TextView(activity);
            item.setGravity(Gravity.CENTER);
            item.setTextSize(16);
            item.setText(String.format(Locale.US, format, limit));
            // The boxed Integer tag is what updateItems and onClick read back.
            item.setTag(limit);
            item.setOnClickListener(this);
            itemsLayout.addView(item, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    ScreenUtils.dipToPx(activity, 50)));
        }
        updateItems();
    }

    /** The room's current limit, marked in the list. */
    public void setMicLimit(int micLimit) {
        this.micLimit = micLimit;
        updateItems();
    }

    private void updateItems() {
        for (int i = 0; i < itemsLayout.getChildCount(); i++) {
            TextView item = (TextView) itemsLayout.getChildAt(i);
            // Compares the unboxed tag by value, so with micLimit 20 the third row is highlighted.
            boolean current = (Integer) item.getTag() == micLimit;
            item.setTextColor(current ? Color.parseColor("#FF6A3D") : Color.parseColor("#333333"));
        }
    }

    @Override
    public void onClick(View v) {
        // Dismissed first, so every click, cancel included, closes the popup.
        dismiss();
        Object tag = v.getTag();
        // Cancel has no tag and fails the instanceof check, and picking the current limit sends
        // nothing. Example: with micLimit 10, tapping 30 sends "30".
        if (tag instanceof Integer && (Integer) tag != micLimit) {
            KRoomJNI.changeMicLimit(String.valueOf(tag));
        }
    }
}
