/*
 * Keeps one shared registry of the guide popups that are open, so they can be closed together. The
 * resource-id and message showDialog overloads lead into the one that takes a dismiss listener.
 * That overload records the popup, wraps its dismiss handling and shows it over the activity's
 * content view. Closing any popup on its own closes the rest through dismissAll.
 */
package com.quavovo.hsing.utils;

import android.app.Activity;
import android.view.View;
import android.widget.PopupWindow;

import com.quavovo.hsing.dialog.GuidePopupWindow;

import java.util.ArrayList;

public class PopupDialogManager {

    private static volatile PopupDialogManager sPopupDialogManager;

    private ArrayList<GuidePopupWindow> dialogs = new ArrayList<GuidePopupWindow>();

    private PopupDialogManager() {
    }

    /**
     * Double-checked locking; the volatile field makes the finished instance visible to threads
     * that skip the lock.
     */
    public static PopupDialogManager getInstance() {
        if (sPopupDialogManager == null) {
            synchronized(PopupDialogManager.class) {
                if (sPopupDialogManager == null) {
                    sPopupDialogManager = new PopupDialogManager();
                }
            }
        }
        return sPopupDialogManager;
    }

    public GuidePopupWindow showDialog(final Activity activity, int gravity, int x, int y, int dialogType, int resoureceId) {
        return showDialog(activity, gravity, x, y, dialogType, ResourceManager.getInstance().getString(resoureceId));
    }

    public GuidePopupWindow showDialog(final Activity activity, final int gravity, final int x, final int y, final int dialogType, final String message) {
        return showDialog(activity, gravity, x, y, dialogType, message, null);
    }

    public GuidePopupWindow showDialog(final Activity activity, final int gravity, final int x, final int y, final int dialogType, final String message, final PopupWindow.OnDismissListener dismissListener) {
        final GuidePopupWindow dialog = createDialog(activity, dialogType, message);
        dialog.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                dialogs.remove(dialog);
                if (dismissListener != null) {
                    dismissListener.onDismiss();
                }
                // animationEnded is false unless dismissAll set it, so a popup closed on its own
                // also closes every other open popup, while popups closed by dismissAll skip this
                // and do not re-enter it.
                if (!dialog.animationEnded) {
                    dismissAll();
                }
            }
        });
        dialogs.add(dialog);
        dialog.showAtLocation((View) activity.findViewById(android.R.id.content), gravity, x, y);
        return dialog;
    }

    public synchronized void dismissAll() {
        if (!dialogs.isEmpty()) {
            // Iterates a copy because each dismiss runs the listener in showDialog, which removes
            // that popup from dialogs in the middle of the loop.
            ArrayList<GuidePopupWindow> list = (ArrayList<GuidePopupWindow>)dialogs.clone();
            for (GuidePopupWindow dialog : list) {
                dialog.animationEnded = true;
                dialog.dismiss();
            }
            list.clear();
        }
    }

    public GuidePopupWindow createDialog(final Activity activity, final int dialogType, final String message) {
        return new GuidePopupWindow(activity, dialogType, message);
    }
}
