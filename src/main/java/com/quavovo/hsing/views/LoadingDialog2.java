/*
 * Keeps at most one LoadingDialog in a static field. Every show overload ends in the synchronized
 * show(Context, String, boolean), which closes and forgets the held dialog, then builds,
 * configures and shows a new one. The other show, dismiss and hide names only forward to those two
 * methods, so a change there reaches every caller.
 */
package com.quavovo.hsing.views;

import android.app.Dialog;
import android.content.Context;

import com.quavovo.hsing.utils.ResourceManager;

/**
 * The one app-wide loading dialog, opened and closed from anywhere by static calls. Opening it
 * again replaces the previous one; every dismiss/hide variant closes it.
 */
public class LoadingDialog2 {

    /**
     * Set only by show and cleared only by dismiss. Both are synchronized on the class, so a show
     * and a dismiss on different threads cannot interleave on this field.
     */
    private static LoadingDialog dialog;

    public static Dialog show(Context context) {
        return show(context, null, true);
    }

    public static Dialog show(Context context, int messageId) {
        // The resource id is turned into text here, and the new dialog is cancelable.
        return show(context, ResourceManager.getInstance().getString(messageId), true);
    }

    public static Dialog show(Context context, int messageId, boolean cancelable) {
        return show(context, ResourceManager.getInstance().getString(messageId), cancelable);
    }

    /**
     * Returns the dialog so the caller can change it further, or null when the context is gone.
     */
    public static synchronized Dialog show(Context context, String message, boolean cancelable) {
        if (context == null) {
            return null;
        }
        // Closes the held dialog before the field is overwritten, so the old one does not stay on
        // screen with no reference to close it by.
        dismiss();
        dialog = new LoadingDialog(context);
        dialog.setCancelable(cancelable);
        // A null message, as from show(context), keeps the spinner's default text, because
        // setMessage skips null or empty text.
        dialog.setMessage(message);
        dialog.show();
        return dialog;
    }

    public static Dialog showDialog(Context context, String message, boolean cancelable) {
        return show(context, message, cancelable);
    }

    public static Dialog showWithMessage(Context context, String message, boolean cancelable) {
        return show(context, message, cancelable);
    }

    public static Dialog showLoading(Context context) {
        return show(context);
    }

    public static Dialog showLoading(Context context, int messageId) {
        return show(context, messageId);
    }

    public static Dialog showLoading(Context context, String message, boolean cancelable) {
        return show(context, message, cancelable);
    }

    public static synchronized void dismiss() {
        if (dialog != null) {
            // Only a showing dialog is dismissed, but the reference is dropped either way.
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            dialog = null;
        }
    }

    public static void dismissDialog() {
        dismiss();
    }

    public static void dismissLoading() {
        dismiss();
    }

    public static void hide() {
        dismiss();
    }

    public static void hideLoading() {
        dismiss();
    }
}
