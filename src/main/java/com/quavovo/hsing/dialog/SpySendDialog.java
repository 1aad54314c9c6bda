/*
 * Shows a number set through updateIngot in a centered, dimmed 230dp square dialog that closes on
 * the confirm button, on a touch outside, or by itself five seconds after show. The automatic
 * close goes through a Handler that uses this class as its callback. show posts message 1 with a
 * 5000 ms delay, handleMessage dismisses when it arrives, and dismiss removes any pending message
 * and drops the handler. Window size, dim and animation are applied in onCreate.
 */
package com.quavovo.hsing.dialog;

import android.content.Context;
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

import java.util.Locale;

public class SpySendDialog extends BaseDialog implements Handler.Callback {
    private View rootView;
    private TextView ingotTv;
    private Handler handler = new Handler(this);

    public SpySendDialog(Context context) {
        super(context, R.style.dialog);
        setCanceledOnTouchOutside(true);
        rootView = LayoutInflater.from(context).inflate(R.layout.dialog_spy_send, null);
        TextView sure = (TextView) rootView.findViewById(R.id.sure_tv);
        sure.setText(ResourceManager.getInstance().getString(R.string.confirm));
        ingotTv = (TextView) rootView.findViewById(R.id.ingot_tv);

        ((TextView) rootView.findViewById(R.id.title_tv)).setText(ResourceManager.getInstance().getString(R.string.today_send));
        sure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public void updateIngot(int ingot) {
        // Formatting with Locale.US keeps the digits ASCII whatever the device locale is; the x_d
        // string receives the single int argument.
        ingotTv.setText(String.format(Locale.US, ResourceManager.getInstance().getString(R.string.x_d), ingot));
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // After a dismiss the handler is dropped; a later show() creates a new one, so each
        // showing schedules its own auto-close.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == 1) {
            dismiss();
        }
        // Returning false lets the Handler go on to its own handleMessage, which the base Handler
        // leaves empty.
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window mWindow = getWindow();
        mWindow.setContentView(rootView);
        WindowManager.LayoutParams p = mWindow.getAttributes();
        p.width = ScreenUtils.dipToPx(230f);
        p.height = ScreenUtils.dipToPx(230f);
        p.gravity = Gravity.CENTER;
        p.dimAmount = 0.6f;
        p.windowAnimations = R.style.SpyCardEnter;
        mWindow.setAttributes(p);
        mWindow.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
    }

    @Override
    public void show() {
        super.show();
        if (handler == null) {
            handler = new Handler(this);
        }
        if (handler != null) {
            // Message 1 is the only one handleMessage acts on. The dialog closes 5000 ms after
            // each show unless it is dismissed first, because dismiss removes the pending message.
            handler.sendEmptyMessageDelayed(1, 5000);
        }
    }
}
