/*
 * Bottom-sheet dialog that turns the room's mic-link setting on or off through KRoomJNI.
 * setWaiting(boolean) opens the dialog and records the current state in the action button's tag.
 * It also picks the matching hint and button text. A click reads that tag back. When the network
 * is up, it closes the dialog and sends the opposite state, "0" to close an open link and "1" to
 * open a closed one. Without a network it only shows a toast and stays open.
 */
package com.quavovo.hsing.dialog;

import JNI.pack.KRoomJNI;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.ScreenUtils;
import com.quavovo.hsing.utils.http.NetworkMonitor;
import com.quavovo.hsing.views.BaseDialog;
import com.quavovo.hsing.views.ToastUtils;

public class MicLinkDialog extends BaseDialog implements View.OnClickListener {

    private View contentView;
    private TextView hintText;
    /**
     * The button's tag doubles as the dialog's state: a Boolean that is true when the link is
     * currently open.
     */
    private TextView actionButton;

    public MicLinkDialog(Context context) {
        super(context, R.style.dialog);
        contentView = View.inflate(context, R.layout.dialog_control_miccanlink, null);
        hintText = (TextView) contentView.findViewById(R.id.control_miccanlink_hint);
        actionButton = (TextView) contentView.findViewById(R.id.control_miccanlink_bt);
        actionButton.setOnClickListener(this);
    }

    public void setWaiting(boolean isLinkOpened) {
        // Shows the window first; the texts and tag set after it are visible as soon as it draws.
        super.show();

        // The state lives in the button's tag and onClick unboxes it. Open this dialog through
        // setWaiting, not plain show().
        actionButton.setTag(isLinkOpened);
        if (isLinkOpened) {
            hintText.setText(ResourceManager.getInstance().getString(R.string.close_link_hint));
            actionButton.setText(ResourceManager.getInstance().getString(R.string.close_link));
        } else {
            hintText.setText(ResourceManager.getInstance().getString(R.string.open_link_hint));
            actionButton.setText(ResourceManager.getInstance().getString(R.string.open_link));
        }
    }

    @Override
    public void onClick(View v) {
        // Only the network check guards the action. When offline the dialog stays open so the user
        // can retry.
        if (NetworkMonitor.isNetworkConnected()) {
            dismiss();
            // The unboxing cast throws if no Boolean tag was set, which is why setWaiting must
            // have run first.
            boolean state = (Boolean) actionButton.getTag();
            if (state) {
                // The link is open, so the code sends "0" to close it. The else branch sends "1"
                // to open a closed link.
                KRoomJNI.changeMicControl("0");
            } else {
                KRoomJNI.changeMicControl("1");
            }
        } else {
            ToastUtils.showText(HSingApplication.getInstance(), 
                    ResourceManager.getInstance().getString(R.string.net_is_invalid_tip));
        }        
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        window.setContentView(contentView);
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        // Fixed height of 320.67 dp across the full width, anchored to the bottom edge with the
        // popWindow_animation slide style.
        params.height = ScreenUtils.dipToPx(320.67f);
        params.gravity = Gravity.BOTTOM;
        params.dimAmount = 0.6f;
        params.windowAnimations = R.style.popWindow_animation;
        window.setAttributes(params);
        window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
    }

}
