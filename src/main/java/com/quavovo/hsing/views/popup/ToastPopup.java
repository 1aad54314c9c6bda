package com.quavovo.hsing.views.popup;

import android.app.Activity;

import com.cwj.hsing.R;

/**
 * Announces a new user level (IM toast with lv_type 0).
 */
public class ToastPopup extends LevelToastPopup {

    public ToastPopup(Activity activity) {
        super(activity, R.string.upgrade_tip);
    }
}
