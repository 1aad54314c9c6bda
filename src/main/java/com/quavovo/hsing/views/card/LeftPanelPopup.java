package com.quavovo.hsing.views.card;

import android.app.Activity;

import com.cwj.hsing.R;

/**
 * Mic menu shown while someone else holds the first mic: mic on/off and leaving the seat.
 */
public class LeftPanelPopup extends MicPanelPopup {

    public LeftPanelPopup(Activity activity, boolean muted) {
        super(activity, muted, R.string.leave_seat);
    }
}
