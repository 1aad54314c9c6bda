package com.quavovo.hsing.views;

import android.content.Context;
import android.text.TextUtils;

import com.cwj.hsing.R;

/**
 * Modal spinner over the current screen (a LoadingDialogView in a dialog window). Back closes it;
 * a touch outside does not.
 */
public class LoadingDialog extends BaseDialog {

    private LoadingDialogView loadingView;

    public LoadingDialog(Context context) {
        super(context, R.style.loading_dialog);
        loadingView = new LoadingDialogView(context);
        setContentView(loadingView);
        setCanceledOnTouchOutside(false);
    }

    /** Shows the text under the spinner; null or empty leaves the spinner alone. */
    public void setMessage(String message) {
        if (!TextUtils.isEmpty(message)) {
            loadingView.setText(message);
        }
    }

    @Override
    public void show() {
        super.show();
        if (isShowing()) {
            loadingView.show();
        }
    }

    @Override
    public void dismiss() {
        loadingView.hide();
        super.dismiss();
    }
}
