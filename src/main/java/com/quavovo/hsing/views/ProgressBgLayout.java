/*
 * A RelativeLayout that, once inflated, puts a full-size child view at index 0 that draws a blue
 * pie wedge behind the other children. setPercent and setReverse forward to that child, so they
 * depend on onFinishInflate having run. The wedge grows clockwise from 12 o'clock, or with reverse
 * set it ends at 12 o'clock.
 */
package com.quavovo.hsing.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

public class ProgressBgLayout extends RelativeLayout {
    private ProgressArcView arcView;

    public ProgressBgLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 创建圆形容器控件
     */
    private void createArcView(){
        arcView = new ProgressArcView(getContext());
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // Index 0 makes the wedge draw first, beneath children declared in XML.
        addView(arcView, 0, params);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        createArcView();
    }

    /**
     * 设置已播放进度
     * @param percent 占比0-1
     */
    public void setPercent(float percent) {
        arcView.setPercent(percent);
    }

    /**
     * 进度扇形是否倒转
     * @param reverse 是否倒转
     */
    public void setReverse(boolean reverse){
        arcView.setReverse(reverse);
    }

    private class ProgressArcView extends View {
        private Paint paint;
        private int startAngle;
        private int sweepAngle;
        private boolean reverse;
        private RectF bounds;
        public ProgressArcView(Context context) {
            super(context);
            initPaint();
        }

        private void initPaint() {
            paint = new Paint();
            paint.setColor(Color.BLUE);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.drawArc(bounds, startAngle, sweepAngle, true, paint);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            int width = getMeasuredWidth();
            // Bounds are computed once, from the first measured width, and do not follow later
            // size changes.
            if(bounds == null) {
                // This radius makes the circle circumscribe the width-sided square, so the wedge
                // reaches its corners. For example, width 100 gives radius 70.71 and bounds from
                // -20.71 to 120.71.
                float outerRadius = (float) (Math.sqrt(2) * width / 2.0); // 大圆的半径
                bounds = new RectF();
                float padding = -(outerRadius - width / 2.0f);
                bounds.top = bounds.left = padding;
                bounds.right = bounds.left + outerRadius * 2;
                bounds.bottom = bounds.top + outerRadius * 2;
            }
        }

        /**
         * Does not redraw; the new direction takes effect on the next setPercent.
         */
        public void setReverse(boolean reverse) {
            this.reverse = reverse;
        }

        public void setPercent(float percent) {
            // The angle is truncated to whole degrees.
            sweepAngle = (int) (360 * percent);
            // -90 is 12 o'clock, and 270 - sweep makes a reversed wedge end there. For example,
            // 0.25 gives a sweep of 90, covering 12 to 3 o'clock normally or 9 to 12 when
            // reversed.
            startAngle = reverse ? (270 - sweepAngle) : -90;
            invalidate();
        }
    }
}
