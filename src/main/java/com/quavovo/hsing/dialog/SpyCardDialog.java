/*
 * Centered card that briefly shows the player's word and then closes itself. showWord shows the
 * dialog, sets the text and queues a delayed close on the handler. Any dismissal, timed or not,
 * triggers onDismiss, which drops pending messages so a stale close cannot affect a later showing.
 * onCreate sizes the window to a 173.3 dp square with 60% dim and an entry animation.
 */
package com.quavovo.hsing.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.cwj.hsing.R;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.ScreenUtils;
import com.quavovo.hsing.views.BaseDialog;

public class SpyCardDialog extends BaseDialog implements DialogInterface.OnDismissListener {
    private View contentView;
    private TextView wordTv;
    private Handler dismissHandler;

    public SpyCardDialog(Context context) {
        super(context, R.style.dialog);
        // The dialog listens to its own dismissal so it can clear the timer.
        this.setOnDismissListener(this);
        contentView = LayoutInflater.from(context).inflate(R.layout.dialog_spy_card, null);
        ((TextView)contentView.findViewById(R.id.spy_card_title)).setText(ResourceManager.getInstance().getString(R.string.your_word));

        wordTv = contentView.findViewById(R.id.spy_card_word);
        // Holds the same string as the title until showWord replaces it.
        wordTv.setText(ResourceManager.getInstance().getString(R.string.your_word));

        // Any message it receives closes the dialog; the only message sent is the delayed one from
        // showWord.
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

        Window win = this.getWindow();
        win.setContentView(contentView);
        WindowManager.LayoutParams p = win.getAttributes();
        p.width = ScreenUtils.dipToPx(173.3f);
        p.height = ScreenUtils.dipToPx(173.3f);
        p.gravity = Gravity.CENTER;
        p.dimAmount = 0.6f;
        p.windowAnimations = R.style.SpyCardEnter;

        win.setAttributes(p);
        win.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        // Passing null clears every pending message and callback, so a close queued by an earlier
        // showWord never fires after the dialog has closed.
        dismissHandler.removeCallbacksAndMessages(null);
    }

    public void showWord(String word) {
        super.show();

        wordTv.setText(word);

        // Each call clears any earlier message before queuing a new one, so the card closes
        // 3.4 s after the latest call.
        dismissHandler.removeCallbacksAndMessages(null);
        dismissHandler.sendEmptyMessageDelayed(0, 3400);
    }
}
