/*
 * Shows a non-cancelable, undimmed three-step countdown image in the center of the screen and
 * closes itself when it ends. show() resets the counter to 3, shows the first image and queues the
 * first message. The handler then decrements once per second, swaps the image at 2 and 1 and
 * dismisses at 0, so one showing lasts about three seconds.
 */
package com.quavovo.hsing.dialog;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.cwj.hsing.R;
import com.quavovo.hsing.views.BaseDialog;

public class CountdownDialog extends BaseDialog {
    /**
     * Current step of the countdown; show() sets it back to 3 before each run.
     */
    private int countdownValue = 3;
    private ImageView imageView;
    private Handler handler;

    public CountdownDialog(Context context) {
        super(context, R.style.dialog);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        imageView = new ImageView(context);

        // The no-argument Handler uses the looper of the thread that constructs the dialog, so
        // every step runs on that thread.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Trace: 3 → 2 shows the second image and requeues, 2 → 1 shows the last image and
                // requeues, and 1 → 0 reaches dismiss without queuing, which ends the chain.
                countdownValue--;

                if (countdownValue == 2) {
                    imageView.setBackgroundResource(R.drawable.countdown_02);
                    handler.sendEmptyMessageDelayed(0, 1000);
                } else if (countdownValue == 1) {
                    imageView.setBackgroundResource(R.drawable.countdown_01);
                    handler.sendEmptyMessageDelayed(0, 1000);
                } else {
                    dismiss();
                }
            }
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window win = this.getWindow();
        win.setContentView(imageView);
        WindowManager.LayoutParams p = win.getAttributes();
        p.width = WindowManager.LayoutParams.WRAP_CONTENT;
        p.height = WindowManager.LayoutParams.WRAP_CONTENT;
        p.gravity = Gravity.CENTER;
        p.dimAmount = 0f;
        p.windowAnimations = R.style.SpyCardEnter;

        win.setAttributes(p);
        win.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
    }

    @Override
    public void show() {
        super.show();

        countdownValue = 3;
        imageView.setBackgroundResource(R.drawable.countdown_03);
        // The first tick fires one second after the window appears.
        handler.sendEmptyMessageDelayed(0, 1000);
    }
}
