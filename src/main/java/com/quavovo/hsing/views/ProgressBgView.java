/*
 * Draws an orange square the size of the view's width with rounded corners, then erases a pie
 * wedge of 360*(1-percent) degrees from it, so the orange part left over grows with the
 * percentage. Paints are created in onFinishInflate and bounds on the first onMeasure; onDraw
 * reads both. setReverse only flips which side of 12 o'clock the remaining orange sits on, and
 * takes effect on the next setPercent.
 */
package com.quavovo.hsing.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.cwj.hsing.R;
import com.quavovo.hsing.utils.ScreenUtils;

public class ProgressBgView  extends View {
    private Paint bgPaint, ringPaint;
    private int startAngle;
    private int sweepAngle;
    private boolean reverse;
    private RectF ovalBounds;
    private RectF bgBounds;
    private int cornerRadius;
    private PorterDuffXfermode xfermode;
    public ProgressBgView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void initPaints() {
        // Draws this view in software.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        ringPaint = new Paint();
        ringPaint.setAntiAlias(true);
        ringPaint.setColor(Color.WHITE);
        bgPaint = new Paint();
        bgPaint.setAntiAlias(true);
        bgPaint.setColor(getResources().getColor(R.color.orange));
        xfermode = new PorterDuffXfermode(PorterDuff.Mode.DST_OUT);
        cornerRadius = ScreenUtils.dipToPx(4.0f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The layer spans 0 to twice the circle's radius, which covers the whole square.
        canvas.saveLayer(0, 0, ovalBounds.width(), ovalBounds.height(), null, Canvas.ALL_SAVE_FLAG);
        canvas.drawRoundRect(bgBounds, cornerRadius, cornerRadius, bgPaint);
        ringPaint.setXfermode(xfermode);
        // Inside the layer, DST_OUT clears the wedge from the orange square, so whatever is behind
        // the view shows through.
        canvas.drawArc(ovalBounds, startAngle, sweepAngle, true, ringPaint);
        ringPaint.setXfermode(null);
        canvas.restore();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initPaints();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        if(ovalBounds == null) {
            // The radius circumscribes the square, so the wedge reaches its corners.
            float outerRadius = (float) (Math.sqrt(2) * width / 2.0); // 大圆的半径
            ovalBounds = new RectF();
            ovalBounds.top = -(outerRadius - width / 2.0f);
            ovalBounds.left = -(outerRadius - width / 2.0f);
            ovalBounds.right = ovalBounds.left + outerRadius * 2;
            ovalBounds.bottom = ovalBounds.top + outerRadius * 2;
        }
        // The background is a square with side equal to the measured width; the height is not
        // used.
        if (bgBounds == null) {
            bgBounds = new RectF();
            bgBounds.left = 0;
            bgBounds.top = 0;
            bgBounds.right = bgBounds.left + width;
            bgBounds.bottom = bgBounds.top + width;
        }
    }

    public void setPercent(float percent) {
        sweepAngle = (int) (360 * (1.0f - percent));
        // Without reverse, the erased wedge ends at 12 o'clock; with reverse, it starts there. For
        // example, 0.25 gives a sweep of 270: starting at 0 leaves the orange from 12 to 3
        // o'clock, and starting at -90 leaves it from 9 to 12.
        startAngle = reverse ? (-90) : (270 - sweepAngle);
        invalidate();
    }

    public void setReverse(boolean reverse) {
        this.reverse = reverse;
    }
}
