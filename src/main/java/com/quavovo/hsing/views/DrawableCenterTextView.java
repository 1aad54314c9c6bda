/*
 * Draws its text, plus an optional start or end compound drawable, centred as one group by
 * translating the canvas before the normal TextView drawing. The content width is the widest
 * laid-out line when more than one line is allowed; otherwise it is the measured text width,
 * capped to the view width for a single line. Each drawable and the drawable padding are then
 * added. The view is also marked activated while pressed.
 */
package com.quavovo.hsing.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatTextView;

import com.quavovo.hsing.utils.ApiConfig;

public class DrawableCenterTextView extends AppCompatTextView {

    public DrawableCenterTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public DrawableCenterTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DrawableCenterTextView(Context context) {
        super(context);
    }

    //PaddingEnd setPaddingRelative 优化不必要调用
    private int lastPaddingPx;
    @Override
    protected void onDraw(Canvas canvas) {
        Drawable[] drawables;
        // In the Gosing channel on API 17+ the relative drawables are read, so index 0 is start
        // and 2 is end; otherwise 0 is left and 2 is right.
        if (ApiConfig.isGosingChannel() && Build.VERSION.SDK_INT >= 17) {
            drawables = getCompoundDrawablesRelative();
        } else {
            drawables = getCompoundDrawables();
        }
        float contentWidth;
        int maxLines = getMaxLines();
        // Multi-line content takes the widest line of the Layout, so lines of 120px and 180px give
        // 180.
        if (maxLines != 1 && getLayout() != null) {
            float temp = 0;
            for (int i = 0; i < getLayout().getLineCount(); i++) {
                float lineWidth = getLayout().getLineWidth(i);
                if (lineWidth > temp) {
                    temp = lineWidth;
                }
            }
            contentWidth = temp;
        } else {
            contentWidth = getPaint().measureText(getText().toString());
            if (getMaxLines() == 1 && contentWidth > getMeasuredWidth()) {
                contentWidth = getMeasuredWidth();
            }
        }

        if (null != drawables) {
            Drawable drawableLeft = drawables[0];
            if (null != drawableLeft) {
                contentWidth += getCompoundDrawablePadding() + drawableLeft.getIntrinsicWidth();
                // The shift is mirrored in the Gosing channel: width 400, content 200 and paddings
                // of 20 each shift by (400 - 200 - 40) / 2 = 80px, or by -80px when mirrored.
                int factor = ApiConfig.isGosingChannel() ? -1 : 1;
                if (Build.VERSION.SDK_INT >= 17) {
                    canvas.translate(factor * (getWidth() - contentWidth-getPaddingEnd()-getPaddingStart()) / 2f, 0.0f);
                } else {
                    canvas.translate(factor * (getWidth() - contentWidth-getPaddingRight()-getPaddingLeft()) / 2f, 0.0f);
                }
            }

            Drawable drawableRight = drawables[2];
            if (null != drawableRight) {
                contentWidth += getCompoundDrawablePadding() + drawableRight.getIntrinsicWidth();
                if (ApiConfig.isGosingChannel()) {
                    // With an end drawable, all the free width becomes start padding in the Gosing
                    // channel or end padding otherwise, and the canvas then moves by half of it;
                    // width 400 and content 250 give 150px padding and a 75px shift.
                    int id = (int) (getWidth() - contentWidth);
                    if (lastPaddingPx != id){
                        lastPaddingPx = id;
                        setPaddingRelative(id, 0, 0, 0);
                    }
                } else {
                    int pr = (int) (getWidth() - contentWidth);
                    if (lastPaddingPx != pr) {
                        lastPaddingPx = pr;
                        setPaddingRelative(0, 0, pr, 0);
                    }
                }
                canvas.translate((getWidth() - contentWidth) / 2f, 0.0f);
            }

            // With no drawable the text alone is centred with the same padding-aware formula.
            if (null == drawableLeft && null == drawableRight) {
                int factor = ApiConfig.isGosingChannel() ? -1 : 1;
                if (Build.VERSION.SDK_INT >= 17) {
                    canvas.translate(factor * (getWidth() - contentWidth-getPaddingEnd()-getPaddingStart()) / 2f, 0.0f);
                } else {
                    canvas.translate(factor * (getWidth() - contentWidth-getPaddingRight()-getPaddingLeft()) / 2f, 0.0f);
                }
            }
        }
        super.onDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Marked activated from finger down until up or cancel; the touch itself is still
                // handled by TextView.
                setActivated(true);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                setActivated(false);
                break;
        }
        return super.onTouchEvent(event);
    }
}
