/*
 * Infers soft-keyboard show and hide from measure passes and reports them to an optional listener.
 * Each measure whose offered height is larger than the height from the previous pass bumps a
 * counter. Every fourth such pass flips keyboardShown, fires the matching callback and resets the
 * counter.
 */
package com.quavovo.hsing.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class EditTextOnKeyBoard extends EditText {

    private OnSoftKeyboardListener softKeyboardListener;

    private float keyboardMeasureCount = 0;
    private boolean keyboardShown = false;

    public interface OnSoftKeyboardListener {
        void onKeyboardShown();
        void onKeyboardHidden();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (softKeyboardListener != null) {
            int heightSize = MeasureSpec.getSize(heightMeasureSpec);
            // Read before super.onMeasure, so getMeasuredHeight still holds the previous pass's
            // result; e.g. offered 900 after measuring 600 gives a diff of 300, which counts.
            int diff = heightSize - getMeasuredHeight();
            if (diff > 0) {
                keyboardMeasureCount++;

                if (keyboardMeasureCount % 4 == 0 && keyboardShown && keyboardMeasureCount != 0) {
                    softKeyboardListener.onKeyboardHidden();
                    keyboardMeasureCount = 0;
                    keyboardShown = false;
                }
                // After the first branch fires the counter is 0, so this branch cannot also fire
                // in the same pass; each fourth counted pass toggles the state exactly once.
                if (keyboardMeasureCount % 4 == 0 && !keyboardShown && keyboardMeasureCount != 0) {
                    softKeyboardListener.onKeyboardShown();
                    keyboardMeasureCount = 0;
                    keyboardShown = true;
                }
            }
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public EditTextOnKeyBoard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public final void setOnSoftKeyboardListener(OnSoftKeyboardListener listener) {
        softKeyboardListener = listener;
    }

}
