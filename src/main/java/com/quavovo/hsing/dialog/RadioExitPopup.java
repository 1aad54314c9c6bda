/*
 * Asks the user to confirm leaving a radio room, offering an exit button, a minimize button and a
 * close icon. All three use this class as their click listener, and onClick dismisses the popup
 * after any of them. Only exit and minimize are forwarded to the listener set through
 * setOnExitListener. The hint line is first given a generic text, then replaced on every
 * showAtLocation with a text chosen from the room state that KRoomHandler reports at that moment.
 */
package com.quavovo.hsing.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cwj.hsing.R;
import com.quavovo.hsing.utils.KRoomHandler;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.ScreenUtils;
import com.quavovo.hsing.views.card.BasePopupWindow;

public class RadioExitPopup extends BasePopupWindow implements View.OnClickListener {
    private View.OnClickListener exitListener;
    private TextView miniText;
    private TextView exitText;
    private ImageView closeIcon;
    private TextView hintText;

    public RadioExitPopup(Context context) {
        super(context);
        View contentView = LayoutInflater.from(context).inflate(R.layout.pop_kroom_radio_exit, null);
        setContentView(contentView);
        setWidth(ScreenUtils.dipToPx(307.67f));
        setHeight(ScreenUtils.dipToPx(202.67f));
        setAnimationStyle(-1);
        setDimBackground(false);
        initViews();
    }

    private void initViews() {
        ((TextView)getContentView().findViewById(R.id.pop_kroom_radio_exit_title_tv)).setText(ResourceManager.getInstance().getString(R.string.exit_radio_room));
        closeIcon = (ImageView) getContentView().findViewById(R.id.pop_kroom_radio_exit_close_iv);
        closeIcon.setOnClickListener(this);
        exitText = (TextView) getContentView().findViewById(R.id.pop_kroom_radio_exit_exit);
        exitText.setText(ResourceManager.getInstance().getString(R.string.do_exit));
        miniText = (TextView) getContentView().findViewById(R.id.pop_kroom_radio_exit_mini);
        miniText.setText(ResourceManager.getInstance().getString(R.string.link_mic_mini));
        hintText = (TextView) getContentView().findViewById(R.id.pop_kroom_radio_exit_hint);
        hintText.setText(ResourceManager.getInstance().getString(R.string.hint_exit_room));
        exitText.setOnClickListener(this);
        miniText.setOnClickListener(this);
    }

    /**
     * Exit and minimize taps reach the same listener, so it has to check v.getId() to tell them
     * apart. If no listener is set, those taps only close the popup.
     */
    public void setOnExitListener(View.OnClickListener listener) {
        exitListener = listener;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.pop_kroom_radio_exit_exit:
            case R.id.pop_kroom_radio_exit_mini:
                if (exitListener != null) {
                    exitListener.onClick(v);
                }
                break;
            default:
                break;
        }
        // Runs for every click, including the close icon that falls through to default, so the
        // popup always closes, and for exit or minimize it closes after the listener has returned.
        dismiss();
    }

    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        super.showAtLocation(parent, gravity, x, y);
        // The state is read on each show rather than cached, so the hint matches the room at the
        // time the popup opens. States 2 and 3 each have their own text, and any other value falls
        // back to the generic confirm text.
        int roomState = KRoomHandler.getInstance().getRoomState();
        String confirmTip;
        switch (roomState) {
            case 2:
                confirmTip =  ResourceManager.getInstance().getString(R.string.sure_leave_with_mic);
                break;
            case 3:
                confirmTip  = ResourceManager.getInstance().getString(R.string.sure_leave);
                break;
            default:
                confirmTip  = ResourceManager.getInstance().getString(R.string.confirm_exit_kroom_radio);
        }
        hintText.setText(confirmTip);
    }
}
