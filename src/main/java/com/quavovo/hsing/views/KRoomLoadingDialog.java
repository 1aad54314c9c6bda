package com.quavovo.hsing.views;

import android.app.Activity;

/**
 * Spinner shown while a K room is being entered or reconnected. The room manager closes it; back
 * does not, so the user cannot leave the room screen half set up.
 */
public class KRoomLoadingDialog extends LoadingDialog {

    public KRoomLoadingDialog(Activity activity) {
        super(activity);
        setCancelable(false);
    }
}
