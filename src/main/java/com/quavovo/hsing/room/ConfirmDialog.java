package com.quavovo.hsing.room;

import android.app.Activity;
import android.content.DialogInterface;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.dialog.ItemSelectListener;
import com.quavovo.hsing.utils.ActivityNavigator;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.views.DialogHandle;

/**
 * Prompts of the avatar shop and closet (buy, send, not enough money) on behalf of a
 * BillListener. Each prompt is a views.ConfirmDialog on the listener's activity, replacing the
 * one shown before; release() closes it for good.
 */
public class ConfirmDialog implements DialogInterface.OnDismissListener {

    public interface BillListener {
        /** The activity the prompts are shown on; null falls back to the top activity. */
        Activity getHostActivity();

        /** The prompt was closed, however. */
        void onDialogHidden();

        void onBuyConfirm();

        void onSendConfirm();
    }

    private BillListener listener;
    private com.quavovo.hsing.views.ConfirmDialog dialog;

    public ConfirmDialog(BillListener listener) {
        this.listener = listener;
    }

    private com.quavovo.hsing.views.ConfirmDialog newDialog(String message) {
        dismiss();
        Activity activity = listener != null ? listener.getHostActivity() : null;
        if (activity == null) {
            activity = ActivityNavigator.getTopActivity();
        }
        if (activity == null || activity.isFinishing()) {
            return null;
        }
        dialog = new com.quavovo.hsing.views.ConfirmDialog(activity);
        dialog.hideTitle();
        dialog.setMessage(message);
        dialog.setOnDismissListener(this);
        return dialog;
    }

    /**
     * A buy prompt: cancelText closes it, the confirmTextId button calls onBuyConfirm.
     */
    public void show(String message, String cancelText, int confirmTextId) {
        show(message, cancelText, confirmTextId, new ItemSelectListener() {
            @Override
            public void onItemSelected(DialogHandle handle, int position) {
                if (listener != null) {
                    listener.onBuyConfirm();
                }
            }
        });
    }

    /** A prompt whose confirmTextId button calls confirmListener. */
    public void show(String message, String cancelText, int confirmTextId, ItemSelectListener confirmListener) {
        com.quavovo.hsing.views.ConfirmDialog d = newDialog(message);
        if (d == null) {
            return;
        }
        d.setNegativeButton(cancelText, null);
        d.setPositiveButton(ResourceManager.getInstance().getString(confirmTextId), confirmListener);
        d.show();
    }

    /**
     * Not-enough-money prompt. With singleButton only buttonText (closing it) is shown; without,
     * a second button opens the wallet to top up.
     */
    public void show(String message, String buttonText, boolean singleButton) {
        com.quavovo.hsing.views.ConfirmDialog d = newDialog(message);
        if (d == null) {
            return;
        }
        if (singleButton) {
            d.setPositiveButton(buttonText, null);
        } else {
            d.setNegativeButton(buttonText, null);
            d.setPositiveButton(ResourceManager.getInstance().getString(R.string.go_to_charge), new ItemSelectListener() {
                @Override
                public void onItemSelected(DialogHandle handle, int position) {
                    ActivityNavigator.openWallet(HSingApplication.getInstance());
                }
            });
        }
        d.show();
    }

    public void showConfirm(String message, String buttonText, boolean singleButton) {
        show(message, buttonText, singleButton);
    }

    /** A message with one i_know button. */
    public void showMessage(String message) {
        show(message, ResourceManager.getInstance().getString(R.string.i_know), true);
    }

    public void dismiss() {
        if (dialog != null) {
            com.quavovo.hsing.views.ConfirmDialog d = dialog;
            dialog = null;
            if (d.isShowing()) {
                d.dismiss();
            }
        }
    }

    public void release() {
        dismiss();
        listener = null;
    }

    @Override
    public void onDismiss(DialogInterface d) {
        if (listener != null) {
            listener.onDialogHidden();
        }
    }
}
