/*
 * Centered 230 dp square card that announces a player by nickname, position number and portrait,
 * then closes itself after 2.4 s. showUser shows the dialog, fills the views and queues the
 * delayed close. onDismiss clears the handler whatever closed the dialog, so an old timer never
 * closes a later showing. The window uses 60% dim and the same entry animation style as the spy
 * card.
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
import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.model.GRoomUserInfo;
import com.quavovo.hsing.utils.ScreenUtils;
import com.quavovo.hsing.views.BaseDialog;
import com.quavovo.hsing.views.RoundImageView;

public class SpyOutDialog extends BaseDialog implements DialogInterface.OnDismissListener {
    private View contentView;
    private RoundImageView portraitView;
    private TextView nameTv;
    private TextView numTv;
    private Handler dismissHandler;

    public SpyOutDialog(Context context) {
        super(context, R.style.dialog);
        // The dialog listens to its own dismissal so it can clear the timer.
        this.setOnDismissListener(this);
        contentView = LayoutInflater.from(context).inflate(R.layout.dialog_spy_out, null);
        portraitView = contentView.findViewById(R.id.spy_out_portrait);
        nameTv = contentView.findViewById(R.id.spy_out_name);
        numTv = contentView.findViewById(R.id.spy_out_num);

        // Every message closes the dialog; the only message sent is showUser's delayed one.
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
        p.width = ScreenUtils.dipToPx(230f);
        p.height = ScreenUtils.dipToPx(230f);
        p.gravity = Gravity.CENTER;
        p.dimAmount = 0.6f;
        p.windowAnimations = R.style.SpyCardEnter;

        win.setAttributes(p);
        win.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        dismissHandler.removeCallbacksAndMessages(null);
    }

    /**
     * userInfo and its getPropers() result must both be non-null. The position is turned into text
     * by string concatenation, so 3 becomes "3".
     */
    public void showUser(GRoomUserInfo userInfo) {
        super.show();

        nameTv.setText(userInfo.getNick());
        numTv.setText(userInfo.getPropers().getPosition()+ "");
        // Loads the middle-size head image with the app's default display options.
        ImageLoader.getInstance().displayImage(userInfo.getMiddleHeadImg(), portraitView, HSingApplication.optionsDefault);

        // Each call clears any earlier pending close before queuing its own.
        dismissHandler.removeCallbacksAndMessages(null);
        dismissHandler.sendEmptyMessageDelayed(0, 2400);
    }
}
