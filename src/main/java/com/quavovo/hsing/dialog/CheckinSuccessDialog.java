/*
 * Shows a small centred check-in result dialog that fades out and closes itself. show(String,
 * String) opens the window, fills the two text views and schedules dismissRunnable on the handler
 * for 1.5 s later. The runnable runs a 400 ms fade on contentView and calls dismiss() when the
 * fade ends, about 1.9 s after show. dismiss() cancels any pending runnable and clears the
 * animation, so an early close by touch or back key leaves nothing queued.
 */
package com.quavovo.hsing.dialog;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

import com.cwj.hsing.R;
import com.quavovo.hsing.utils.ScreenUtils;
import com.quavovo.hsing.views.BaseDialog;

public class CheckinSuccessDialog extends BaseDialog {

    private View contentView;
    private TextView beanText, checkinText;
    /**
     * Created in the constructor with the no-argument Handler(), so it posts to the looper of the
     * thread that built the dialog.
     */
    private Handler handler;

    Runnable dismissRunnable = new Runnable() {
        @Override
        public void run() {
            AlphaAnimation animation = new AlphaAnimation(1, 0);
            animation.setDuration(400);
            // setFillAfter keeps the view fully transparent between the end of the fade and the
            // window going away, so it does not flash back to full opacity.
            animation.setFillAfter(true);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Ends the fade by closing the dialog; dismiss() then removes the already-run
                    // callback, which has no further effect.
                    dismiss();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            contentView.startAnimation(animation);
        }
    };

    public CheckinSuccessDialog(Context context) {
        super(context, R.style.loading_dialog);
        setCanceledOnTouchOutside(true);
        setCancelable(true);
        contentView = View.inflate(context, R.layout.dialog_checkin_success_new, null);
        beanText = (TextView) contentView.findViewById(R.id.dialog_checkin_success_getbean);
        checkinText = (TextView) contentView.findViewById(R.id.dialog_checkin_success_checkin);
        handler = new Handler();
    }

    @Override
    public void dismiss() {
        // The dialog closes first; clearing the animation and removing the callback afterwards
        // stops a pending fade from starting once the window is gone.
        super.dismiss();
        contentView.clearAnimation();
        handler.removeCallbacks(dismissRunnable);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        window.setContentView(contentView);
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        // Only the height is fixed (101 dp); the width follows the layout's content.
        params.height = ScreenUtils.dipToPx(getContext(),101);
        params.gravity = Gravity.CENTER;
        window.setAttributes(params);
        window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
    }

    public void show(String beanStr, String checkinStr) {
        // super.show() runs onCreate on first use, which attaches contentView to the window before
        // the texts are set.
        super.show();
        beanText.setText(beanStr);
        checkinText.setText(checkinStr);
        handler.postDelayed(dismissRunnable, 1500);
    }

}
