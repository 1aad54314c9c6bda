/*
 * An abstract base view that gives gift animation subclasses one anti-aliased Paint, a reusable
 * RectF, a bitmap slot and a running flag. It records the size it was measured at in viewWidth and
 * viewHeight.
 */
package com.quavovo.hsing.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public abstract class GiftAniBasicView extends View {

    public GiftAniBasicView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    protected Bitmap bitmap;
    protected Paint paint;

    protected int viewWidth;
    protected int viewHeight;
    protected RectF rect;
    protected boolean running = false;

    private void init() {
        paint = new Paint();
        paint.setAntiAlias(true);
        rect = new RectF();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The mode is ignored, so wrap_content takes the parent's full available size. viewWidth
        // and viewHeight always equal the measured size.
        viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        viewHeight = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(viewWidth, viewHeight);
    }
}
