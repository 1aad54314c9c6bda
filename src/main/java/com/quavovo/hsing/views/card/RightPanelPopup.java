package com.quavovo.hsing.views.card;

import android.app.Activity;

import com.cwj.hsing.R;

/**
 * Mic menu shown while this user holds the first mic: mic on/off and stepping down from it.
 */
public class RightPanelPopup extends MicPanelPopup {

    public RightPanelPopup(Activity activity, boolean muted) {
        super(activity, muted, R.string.down_seat);
    }
}
