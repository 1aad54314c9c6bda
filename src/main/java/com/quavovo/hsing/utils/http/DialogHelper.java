/*
 * Builds confirm dialogs whose title and message come from string resource ids, and picks the
 * context to build dialogs with. That context is the activity wrapped in the platform Holo light
 * dialog theme when the manufacturer check and an API level of 21 or 22 both match, and the plain
 * activity otherwise.
 */
package com.quavovo.hsing.utils.http;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.ContextThemeWrapper;

import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.views.ConfirmDialog;

public class DialogHelper {
    
    /**
     * Both ids are resolved through the ResourceManager singleton when the dialog is built, and
     * the dialog is returned without being shown here.
     */
    public static ConfirmDialog createDialog(Activity activity, int titleId, int messageId) {
        ConfirmDialog dialog = new ConfirmDialog(activity);
        dialog.setTitle(ResourceManager.getInstance().getString(titleId));
        dialog.setMessageGravity(17);
        dialog.setMessage(ResourceManager.getInstance().getString(messageId));
        return dialog;
    }

    public static Context wrapContext(Activity activity) {
        if (isSamsungAffected()) {
            return new ContextThemeWrapper(activity, android.R.style.Theme_Holo_Light_Dialog);
        }
        return activity;
    }

    private static boolean isSamsungAffected() {
        return Build.MANUFACTURER.equalsIgnoreCase("samsung") &&
                isSdkInRange(21, 22);
    }

    /**
     * Both bounds are inclusive, so (21, 22) matches API levels 21 and 22 and nothing else.
     */
    private static boolean isSdkInRange(int min, int max) {
        return Build.VERSION.SDK_INT >= min && Build.VERSION.SDK_INT <= max;
    }
}
