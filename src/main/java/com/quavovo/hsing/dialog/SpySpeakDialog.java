/*
 * Briefly shows a fixed prompt in a dimmed 230dp square dialog and closes it 1.4 seconds after
 * each show. show posts an empty message to dismissHandler, whose handleMessage dismisses on any
 * message. The dialog registers itself as its own dismiss listener, so closing it by any path
 * removes a message that is still pending.
 */
package com.quavovo.hsing.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.cwj.hsing.R;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.ScreenUtils;
import com.quavovo.hsing.views.BaseDialog;

public class SpySpeakDialog extends BaseDialog implements DialogInterface.OnDismissListener {
    private View rootView;
    private Handler dismissHandler;

    public SpySpeakDialog(Context context) {
        super(context, R.style.dialog);
        this.setOnDismissListener(this);
        rootView = LayoutInflater.from(context).inflate(R.layout.dialog_spy_speak, null);

        TextView ask = (TextView) rootView.findViewById(R.id.tv_your_speak);
        ask.setText(ResourceManager.getInstance().getString(R.string.your_speak));

        // A Handler built without a Looper binds to the creating thread's looper, so the dialog
        // has to be constructed on a thread that has one, normally the UI thread.
        dismissHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                dismiss();
            }
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window mWindow = getWindow();
        mWindow.setContentView(rootView);
        WindowManager.LayoutParams p = mWindow.getAttributes();
        p.width = ScreenUtils.dipToPx(230f);
        p.height = ScreenUtils.dipToPx(230f);
        p.dimAmount = 0.6f;
        p.windowAnimations = R.style.SpyCardEnter;
        mWindow.setAttributes(p);
        mWindow.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Clearing pending messages keeps an old timer from closing a later showing early. For
        // example, if the dialog is dismissed at 1.0 s and shown again at 1.2 s, the first message
        // would otherwise close it at 1.4 s.
        dismissHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void show() {
        super.show();
        // The what value 0 is not checked, because handleMessage dismisses on any message it
        // receives.
        dismissHandler.sendEmptyMessageDelayed(0, 1400);

    }
}
