/*
 * Small popup with up and down buttons for stepping a sound-key value between -10 and +10. Each
 * press changes the value by one, clamps it, updates the label and reports the result through the
 * ActivityCallback. The value starts from the constructor argument and lives only in this popup,
 * so the caller learns of changes only through onValueChanged.
 */
package com.quavovo.hsing.dialog;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cwj.hsing.R;
import com.quavovo.hsing.listener.ActivityCallback;
import com.quavovo.hsing.utils.ScreenUtils;

public class SoundKeyPopup extends PopupWindow implements View.OnClickListener {

    private LinearLayout contentView;
    private int value = 0;
    private TextView valueText;
    private LinearLayout upButton;
    private LinearLayout downButton;
    private ActivityCallback callback;

    public SoundKeyPopup(Context context, int value, ActivityCallback callback) {
        super(context);
        this.value = value;
        this.callback = callback;
        contentView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.popupwindow_sound_key, null);
        setContentView(contentView);
        // Fixed width of 36.67 dp with the height following the layout. Focusable plus a
        // transparent background drawable lets the popup close on outside touches and the back
        // key.
        setWidth(ScreenUtils.dipToPx(context, 36.67f));
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setAnimationStyle(R.style.AnimationPopFromBottom);
        setBackgroundDrawable(new ColorDrawable(0));

        initViews();
    }

    private void initViews() {
        valueText = (TextView) contentView.findViewById(R.id.sound_key_tv);
        valueText.setText("" + value);
        upButton = (LinearLayout) contentView.findViewById(R.id.sound_key_up);
        upButton.setOnClickListener(this);
        downButton = (LinearLayout) contentView.findViewById(R.id.sound_key_dn);
        downButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.sound_key_up:
                value++;
                break;
            case R.id.sound_key_dn:
                value--;
                break;
        }

        // Clamps after the step, so a press at the limit leaves the value unchanged. At 10, "up"
        // gives 11 and back to 10.
        if (value > 10)
            value = 10;
        if (value < -10)
            value = -10;

        // Positive values get an explicit "+" (e.g. "+3"); zero prints as "0" and negatives carry
        // their own minus sign.
        if (value > 0) {
            valueText.setText("+" + value);
        } else if (value == 0) {
            valueText.setText("" + value);
        } else {
            valueText.setText("" + value);
        }

        // The callback fires on every press, including presses at a limit where the value did not
        // change.
        if (callback != null) {
            callback.onValueChanged(value);
        }
    }

}
