package com.quavovo.hsing.switchbutton;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Switch;

/**
 * On/off switch of the settings rows. With setCanSwitch(false) a tap does not flip it: the tap
 * only reaches the click listener, and the owner sets the state (for example once the server
 * agreed).
 */
public class SwitchButton extends Switch {

    private boolean canSwitch = true;

    public SwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SwitchButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setCanSwitch(boolean canSwitch) {
        this.canSwitch = canSwitch;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Switch's drag sets the state itself on release; without its moves the drag stays a tap.
        if (!canSwitch && ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
            return true;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public void toggle() {
        if (canSwitch) {
            super.toggle();
        }
    }
}
