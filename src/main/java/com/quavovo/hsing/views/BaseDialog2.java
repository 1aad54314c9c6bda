package com.quavovo.hsing.views;

import android.content.Context;

/**
 * Base of the menus and small panels (ActionMenu and the dialogs that fill their own window):
 * a BaseDialog that closes on a touch outside unless told otherwise.
 */
public class BaseDialog2 extends BaseDialog {

    public BaseDialog2(Context context) {
        super(context);
        setCanceledOnTouchOutside(true);
    }

    public BaseDialog2(Context context, int themeResId) {
        super(context, themeResId);
        setCanceledOnTouchOutside(true);
    }
}
