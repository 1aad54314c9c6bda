/*
 * Shows a bitmap under a dimmed overlay with a clear square window, lets the user drag it with one
 * finger or pinch-zoom it with two, and cuts out the part under the window. setBitmap sets the
 * bitmap, scale, offsets and matrix that onDraw reads. onTouchEvent only records a mode code, a
 * drag delta or a zoom ratio and focus point, then invalidates. The draw helpers apply those
 * values to offsetX, offsetY and scale, clamp the result and clear the per-draw values. crop()
 * maps the window back into bitmap pixels using the stored offset and scale.
 */
package com.quavovo.hsing.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.quavovo.hsing.utils.ScreenUtils;

public class PhotoCropView extends View {
    private Rect cropRect;
    private Bitmap bitmap;
    private Paint paint;
    private PorterDuffXfermode xfermode;
    /**
     * mode selects the draw path: 4 is a drag, 2 is a zoom-in step, 3 is a zoom-out step, and any
     * other value draws with the current matrix.
     */
    private int screenWidth, screenHeight, mode;
    private Matrix matrix;
    /**
     * offsetX/offsetY are the screen position of the scaled bitmap's top-left corner; lastX/lastY
     * at -1 mean there is no previous touch point; focusX/focusY is the pinch midpoint.
     */
    private float lastX = -1f, lastY = -1f, offsetX, offsetY, deltaX, deltaY, scale, scaledWidth, scaledHeight, scaleRatio = 1.0f, focusX, focusY;
    /**
     * Finger distance at the last zoom step that was applied, used as the base for the next ratio.
     */
    private double lastSpan;

    public PhotoCropView(Context context) {
        super(context);
        initView();
    }

    public PhotoCropView(Context context, AttributeSet attr) {
        super(context, attr);
        initView();
    }

    private void initView() {
        screenWidth = ScreenUtils.getScreenWidth(getContext());
        screenHeight = ScreenUtils.getScreenHeight(getContext());
        // The crop window is a square 80% of the screen width, centred on the screen; for example,
        // on a 1080x1920 screen the side is 864 and the window spans 108..972 horizontally and
        // 528..1392 vertically.
        int cropRectSize = (int) (screenWidth * 0.8f);
        cropRect = new Rect();
        cropRect.left = (screenWidth - cropRectSize) / 2;
        cropRect.top = (screenHeight - cropRectSize) / 2;
        cropRect.right = cropRect.left + cropRectSize;
        cropRect.bottom = cropRect.top + cropRectSize;

        paint = new Paint();
        // DST_OUT with an opaque paint erases the destination wherever it draws, which is how the
        // window is cut out of the overlay.
        xfermode = new PorterDuffXfermode(PorterDuff.Mode.DST_OUT);
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        scale = 1.0f;
        float scaledWidthTemp = bitmap.getWidth(), scaledHeightTemp = bitmap.getHeight();
        // Scale grows by whole steps until both sides cover the window, and it never drops below
        // 1; for example, a 400x300 bitmap with an 864 window tries 400, then 800x600, then stops
        // at scale 3 (1200x900).
        while (scaledWidthTemp < cropRect.width() || scaledHeightTemp < cropRect.height()) {
            scale += 1.0f;
            scaledWidthTemp = bitmap.getWidth() * scale;
            scaledHeightTemp = bitmap.getHeight() * scale;
        }
        scaledWidth = scaledWidthTemp;
        scaledHeight = scaledHeightTemp;
        // Centres the scaled bitmap on the screen; for example, a width of 1200 on a 1080 screen
        // gives offsetX -60.
        offsetX = (ScreenUtils.getScreenWidth() - scaledWidth) / 2.0f;
        offsetY = (ScreenUtils.getScreenHeight() - scaledHeight) / 2.0f;
        matrix = new Matrix();
        matrix.postScale(scale, scale);
        matrix.postTranslate(offsetX, offsetY);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(Color.BLACK);

        // mode is never reset, so later redraws repeat the last gesture's path; with the deltas
        // cleared and scaleRatio at 1, they redraw at the stored offsets, subject to the same
        // clamping.
        switch (mode) {
            case 4:
                drawDragged(canvas);
                break;
            case 2:
            case 3:
                drawZoomed(canvas);
                break;
            default:
                canvas.drawBitmap(bitmap, matrix, null);
        }

        // The overlay goes on its own layer so that DST_OUT clears only the dark fill, leaving the
        // bitmap beneath visible through the window.
        canvas.saveLayer(0, 0, ScreenUtils.getScreenWidth(getContext()), ScreenUtils.getScreenHeight(getContext()), null, Canvas.ALL_SAVE_FLAG);
        canvas.drawColor(0xb4000000);
        paint.setXfermode(xfermode);
        paint.setColor(0xff000000);
        canvas.drawRect(cropRect, paint);
        paint.setXfermode(null);

        // Restoring composites the dimmed layer, with its hole, over the bitmap.
        canvas.restore();
    }

    /**
     * Zooms about the pinch point: the new offset is offset*ratio + focus*(1-ratio), which keeps
     * the point under the focus still. For example, offsetX -60, focus 540 and ratio 1.2 give
     * -180, and bitmap point 600/scale lands back on 540.
     */
    private void drawZoomed(Canvas canvas) {
        matrix.reset();
        matrix.postScale(scale, scale);

        float x, y;
        float scaledWidthTemp = bitmap.getWidth() * scale;
        float scaledHeightTemp = bitmap.getHeight() * scale;
        float offsetXTemp, offsetYTemp;

        // The test uses the width from before this step, while the centring uses the new width.
        if (scaledWidth < screenWidth) {
            x = (screenWidth - scaledWidthTemp) / 2f;
        } else {
            offsetXTemp = (offsetX * scaleRatio + focusX * (1.0f - scaleRatio));

            // If the left edge would move right of the window's left edge, the old offset is kept;
            // if the right edge would fall short of the window's right edge, the image is pinned
            // to it.
            if (offsetXTemp > cropRect.left) {
                x = offsetX;
            } else if ((offsetXTemp + scaledWidthTemp) < cropRect.right) {
                x = (cropRect.right - scaledWidthTemp);
            } else {
                x = (offsetX * scaleRatio + focusX * (1.0f - scaleRatio));
            }
        }
        // Vertical clamping uses the screen edges 0 and screenHeight, not the window's top and
        // bottom.
        if (scaledHeight < screenHeight) {
            y = (screenHeight - scaledHeightTemp) / 2f;
        } else {
            offsetYTemp = (offsetY * scaleRatio + focusY * (1.0f - scaleRatio));
            if (offsetYTemp > 0) {
                y = 0f;
            } else if ((screenHeight - offsetYTemp) > scaledHeightTemp) {
                y = (screenHeight - scaledHeightTemp);
            } else {
                y = offsetY * scaleRatio + focusY * (1.0f - scaleRatio);
            }
        }
        // The result becomes the new baseline, and scaleRatio returns to 1 so the next draw does
        // not apply the same step again.
        matrix.postTranslate(x, y);
        offsetX = x;
        offsetY = y;
        scaledWidth = scaledWidthTemp;
        scaledHeight = scaledHeightTemp;
        scaleRatio = 1.0f;
        canvas.drawBitmap(bitmap, matrix, null);
    }

    private void drawDragged(Canvas canvas) {
        matrix.reset();
        matrix.postScale(scale, scale);

        // Each axis is checked separately, and a move that would pull an edge inside the window is
        // dropped entirely rather than shortened. For example, with offsetX -60, deltaX +200 and
        // left 108, the sum 140 exceeds 108, so there is no horizontal move.
        if (offsetX + deltaX > cropRect.left) {
            deltaX = 0;
        } else if (offsetX + scaledWidth + deltaX < cropRect.right) {
            deltaX = 0;
        }
        if (offsetY + deltaY > cropRect.top) {
            deltaY = 0;
        } else if (offsetY + scaledHeight + deltaY < cropRect.bottom) {
            deltaY = 0;
        }
        float x = offsetX + deltaX;
        float y = offsetY + deltaY;
        matrix.postTranslate(x, y);
        offsetX = x;
        offsetY = y;
        // The deltas are cleared after use so that a redraw without a new move does not shift the
        // image again.
        deltaX = 0;
        deltaY = 0;
        canvas.drawBitmap(bitmap, matrix, null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_UP:
                // Forgetting the last point makes the next drag start with a zero delta instead of
                // jumping.
                lastX = -1f;
                lastY = -1f;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (event.getPointerCount() == 2) {
                    // Records the starting distance once the second finger is down, so the first
                    // move has a base for its ratio.
                    lastSpan = spacing(event);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() == 1) {
                    float curX = event.getX();
                    float curY = event.getY();
                    // On the first move after a reset, the previous point is set to the current
                    // one, so the delta is 0.
                    if (lastX == -1 && lastY == -1) {
                        lastX = curX;
                        lastY = curY;
                    }
                    mode = 4;
                    deltaX = (curX - lastX);
                    deltaY = (curY - lastY);
                    invalidate();
                    lastX = curX;
                    lastY = curY;
                } else if (event.getPointerCount() == 2) {
                    updateFocus(event);
                    double span = spacing(event);
                    if (span > lastSpan) {
                        mode = 2;
                    } else {
                        mode = 3;
                    }
                    float ratio = (float) (span / lastSpan);
                    float s = bitmap.getWidth() * scale * ratio;
                    float s2 = bitmap.getHeight() * scale * ratio;
                    // Because && binds tighter than ||, a zoom-in step is always applied, while a
                    // zoom-out step applies only if both scaled sides still cover the window.
                    // lastSpan moves only when a step is applied, so a rejected shrink is measured
                    // against the older span.
                    if (mode == 2 || mode == 3 && (s >= cropRect.width()) && (s2 >= cropRect.height())) {
                        // scaleRatio gathers the steps since the last draw, which resets it to 1.
                        scaleRatio *= ratio;
                        scale *= ratio;
                        invalidate();
                        lastSpan = span;
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The count still includes the finger going up, so 2 means one finger remains; its
                // drag restarts from a fresh point.
                if (event.getPointerCount() == 2) {
                    lastX = -1f;
                    lastY = -1f;
                }
                break;
            default:
                break;
        }
        // Returning true keeps receiving every event of the gesture.
        return true;
    }

    /**
     * 计算两个手指间的距离
     */
    private double spacing(MotionEvent event) {
        float x = Math.abs(event.getX(0) - event.getX(1));
        float y = Math.abs(event.getY(0) - event.getY(1));
        return Math.sqrt(x * x + y * y);
    }

    private void updateFocus(MotionEvent event) {
        float x1 = event.getX(0);
        float y1 = event.getY(0);
        float x2 = event.getX(1);
        float y2 = event.getY(1);
        focusX = ((x1 + x2) / 2f);
        // This midpoint is the fixed point of the next drawZoomed step.
        focusY = ((y1 + y2) / 2f);
    }

    public Bitmap crop() {
        // Converts the window's top-left from screen to bitmap pixels, clamped at 0 when the image
        // edge lies inside the window. For example, left 108, offsetX -60 and scale 3 give x = 56,
        // and an 864 window gives w = 288.
        float x = (cropRect.left - offsetX) / scale;
        x = x < 0f ? 0f : x;
        float y = (cropRect.top - offsetY) / scale;
        y = y < 0f ? 0f : y;
        float w = cropRect.width() > scaledWidth ? scaledWidth : cropRect.width();
        w = w / scale;
        float h = cropRect.height() > scaledHeight ? scaledHeight : cropRect.height();
        h = h / scale;
        Bitmap bm = bitmap;
        try {
            matrix.reset();
            // The matrix stretches the cut region to a 720x720 result; a 288-pixel cut gets a
            // factor of 2.5.
            float xScale = 720f / w, yScale = 720f / h;
            matrix.postScale(xScale, yScale);
            bm = Bitmap.createBitmap(bitmap, (int) x, (int) y, (int) w, (int) h, matrix, true);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return bm;
    }
}
