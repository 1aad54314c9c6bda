/*
 * Draws a horizontal scale image, a thumb image placed by an integer progress, and a translucent
 * bar that fills from the view's centre to the thumb. All geometry depends on the view width, so
 * initViews registers a one-shot global layout listener that sizes the scale, thumb and fill once
 * the width is non-zero. Until then, setProgress only stores the value in initProgress, and the
 * listener applies it afterwards. initViews runs from the single-argument constructor or, for XML
 * inflation, from onFinishInflate.
 */
package com.quavovo.hsing.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;

import com.cwj.hsing.R;
import com.quavovo.hsing.utils.ScreenUtils;

public class MoveVoiceProgressView extends View {
    private Bitmap scaleBitmap;
    private Bitmap progressBitmap;
    private Paint fillPaint;
    private RectF scaleBounds;
    private RectF progressBounds;
    private RectF fillBounds;
    private float pixelsPerUnit;
    private float thumbWidth;
    /**
     * This is the value to apply once layout is known; 1000 places the thumb at the centre.
     */
    private int initProgress = 1000;
    private int viewWidth;

    public MoveVoiceProgressView(Context context) {
        super(context);
        initViews();
    }

    /**
     * This constructor does not call initViews; for views inflated from XML, onFinishInflate does
     * it.
     */
    public MoveVoiceProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // viewWidth stays 0 until the layout listener has run; before then the bitmaps have no
        // bounds to draw into.
        if (viewWidth == 0) {
            return;
        }
        canvas.drawBitmap(scaleBitmap, null, scaleBounds, null);
        canvas.drawBitmap(progressBitmap, null, progressBounds, null);
        canvas.drawRect(fillBounds, fillPaint);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initViews();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    public void setInitProgress(int progress) {
        initProgress = progress;
    }

    public void setProgress(int progress) {
        //progress == 1000 对应 0 刻度线位置，每 50 移动一个刻度
        if (viewWidth == 0) {
            initProgress = progress;
            return;
        }
        // realX is 1000 minus progress, so values above 1000 move the thumb left. For example,
        // progress 900 gives realX 100, which is 2 units, and the thumb moves 2 × pixelsPerUnit
        // right of centre.
        int realX = -1 * (progress - 1000);
        progressBounds.left = (viewWidth  - thumbWidth)  / 2 + ((float) realX / 50) * pixelsPerUnit;
        progressBounds.right = progressBounds.left + thumbWidth;
        // At centre the fill collapses to zero width and draws nothing. Otherwise the fill runs
        // between the view's centre and the thumb's centre, on whichever side the thumb is.
        if (realX == 0) {
            fillBounds.right = 0;
            fillBounds.left = 0;
        }  else if (realX < 0) {
            fillBounds.right = viewWidth / 2.f;
            fillBounds.left = progressBounds.right - thumbWidth / 2;
        } else {
            fillBounds.left = viewWidth / 2.f;
            fillBounds.right = progressBounds.left + thumbWidth / 2;
        }
        invalidate();
    }

    private void initViews() {
        scaleBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.kedu, null);
        progressBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.jindu, null);
        scaleBounds = new RectF();
        progressBounds = new RectF();
        fillBounds = new RectF();
        fillPaint = new Paint();
        fillPaint.setColor(0x33ffffff);
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int w = getWidth();
                if (w == 0) {
                    return;
                }
                // The listener is removed after the first non-zero width, so later layout passes
                // do not reset a thumb already moved by setProgress.
                getViewTreeObserver().removeGlobalOnLayoutListener(this);
                viewWidth = w;
                thumbWidth = viewWidth / 53.4f;
                //scaleBitmap从左到右总共-20～20分
                pixelsPerUnit = viewWidth / 40.05f;
                scaleBounds.left = 0;
                scaleBounds.right = viewWidth;
                // The scale is a 17.33 dp strip centred vertically. The fill is an 8 dp band
                // centred inside it, and the thumb is 14.33 dp tall and top-aligned with the
                // strip.
                scaleBounds.top = (getHeight() - ScreenUtils.dipToPx(17.33f)) / 2;
                scaleBounds.bottom = scaleBounds.top + ScreenUtils.dipToPx(17.33f);
                fillBounds.top = scaleBounds.top + (scaleBounds.height() - ScreenUtils.dipToPx(8)) / 2;
                fillBounds.bottom = fillBounds.top + ScreenUtils.dipToPx(8);

                progressBounds.left = (viewWidth - thumbWidth) / 2;
                progressBounds.right = progressBounds.left + thumbWidth;
                progressBounds.top = scaleBounds.top;
                progressBounds.bottom = progressBounds.top + ScreenUtils.dipToPx(14.33f);
                // 1000 is the centre position already set above and the default. Any other value
                // is applied through setProgress.
                if (initProgress != 1000) {
                    setProgress(initProgress);
                    // initProgress is set to 0 once the stored value has been applied.
                    initProgress = 0;
                }
            }
        });
    }
}
