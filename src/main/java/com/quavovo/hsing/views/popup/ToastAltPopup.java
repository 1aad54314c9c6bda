package com.quavovo.hsing.views.popup;

import android.app.Activity;

import com.cwj.hsing.R;

/**
 * Announces a new wealth level (IM toast with another lv_type).
 */
public class ToastAltPopup extends LevelToastPopup {

    public ToastAltPopup(Activity activity) {
        super(activity, R.string.rich_level);
    }
}
