package com.quavovo.hsing.views.card;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.cwj.hsing.R;
import com.quavovo.hsing.listener.CardMuteListener;
import com.quavovo.hsing.utils.ResourceManager;

/**
 * Small mic menu above the K room bottom bar: switch the mic on or off, and leave the seat (or
 * the mic). A tap closes the menu and is passed on as onAction(view id, null).
 */
public abstract class MicPanelPopup extends BasePopupWindow implements View.OnClickListener {
    private final TextView switchText;
    private CardMuteListener listener;

    /** muted: whether the mic starts switched off. */
    MicPanelPopup(Activity activity, boolean muted, int seatTextId) {
        super(activity);
        View contentView = LayoutInflater.from(activity).inflate(R.layout.pop_kroom_mic_panel, null);
        setContentView(contentView);
        setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        setDimBackground(false);
        switchText = (TextView) contentView.findViewById(R.id.kroom_mic_panel_switch_tv);
        TextView seatText = (TextView) contentView.findViewById(R.id.kroom_mic_panel_seat_tv);
        seatText.setText(ResourceManager.getInstance().getString(seatTextId));
        switchText.setOnClickListener(this);
        seatText.setOnClickListener(this);
        updateSeatState(!muted);
    }

    public void setListener(CardMuteListener listener) {
        this.listener = listener;
    }

    /** isOpen: the mic is on, so the item offers to switch it off. */
    public void updateSeatState(boolean isOpen) {
        switchText.setText(ResourceManager.getInstance().getString(isOpen ? R.string.close_mic : R.string.open_mic));
    }

    @Override
    public void onClick(View v) {
        dismiss();
        if (listener != null) {
            listener.onAction(v.getId(), null);
        }
    }
}
