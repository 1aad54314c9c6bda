/*
 * A TextView that shows a countdown number inside an orange pill and a translucent orange arc
 * growing clockwise from 12 o'clock. When the arc completes a full turn, the view hides itself and
 * calls the cancel listener. A worker thread started on attach sleeps about 111 ms per step,
 * advances the angle by 20 degrees while the view is visible and posts redraws; the angle is
 * shared with the UI thread through synchronized accessors. show() resets the count to 20.
 */
package com.quavovo.hsing.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.cwj.hsing.R;
import com.quavovo.hsing.listener.CancelCallback;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.ScreenUtils;

import java.util.Locale;

public class RepeatSend extends TextView implements Runnable {
    private int width;
    private int height;
    private Paint paint;
    private RectF bgBounds;
    private RectF arcBounds;
    /**
     * stopped and worker are written on the UI thread and read by the worker thread, hence
     * volatile.
     */
    private volatile boolean stopped = false;
    private volatile Thread worker;
    private float angle = 0.0f;
    private float angleStep;
    private Context context;
    private CancelCallback cancelListener;

    public RepeatSend(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        angleStep = 20.0f;
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(context.getResources().getColor(R.color.orange));
        paint.setStrokeWidth(ScreenUtils.dipToPx(context, 4.67f));
    }

    private synchronized float getAngle() {
        return angle;
    }

    private synchronized void setAngle(float angle) {
        this.angle = angle;
    }

    /**
     * 隐藏并通知取消监听
     */
    public void dismiss(){
        setVisibility(View.GONE);
        if(cancelListener != null) {
            cancelListener.onCancel();
        }
    }

    /**
     * 重置倒计时并显示
     */

    public void show() {
        // Resetting the angle to 0 restarts the turn, which takes 18 steps of 20 degrees, about 2
        // seconds.
        setText(String.format(Locale.US, ResourceManager.getInstance().getString(R.string.repeat_send_count), 20));
        setAngle(0);
        // Only a GONE view is made visible; an INVISIBLE one stays hidden and does not advance.
        if (getVisibility() == View.GONE)
            setVisibility(View.VISIBLE);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        stopped = false;
        setAngle(0.0f);
        // Each attach starts a new worker; it loops until detach sets stopped or a newer worker
        // replaces it.
        worker = new Thread(this);
        worker.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopped = true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The number shown falls in proportion to the angle; for example, at 180 degrees it shows
        // 20*(1-0.5) = 10.
        setText(String.format(Locale.US, ResourceManager.getInstance().getString(R.string.repeat_send_count), (int) (20 * (1.0f - getAngle() / 360.0f))));
        paint.setAlpha(255);
        paint.setStyle(Paint.Style.FILL);
        // Corner radii of half the width and height give the background rounded ends.
        canvas.drawRoundRect(bgBounds, width / 2, height / 2, paint);
        // The arc is drawn at alpha 179 of 255 over the opaque fill.
        paint.setAlpha(179);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawArc(arcBounds, 270.0f, getAngle(), false, paint);
        super.onDraw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        width = MeasureSpec.getSize(widthMeasureSpec);
        height = MeasureSpec.getSize(heightMeasureSpec);
        bgBounds = new RectF(0 + ScreenUtils.dipToPx(context, 4.67f), ScreenUtils.dipToPx(context, 4.67f), width - ScreenUtils.dipToPx(context, 4.67f), height - ScreenUtils.dipToPx(context, 4.67f));
        // The arc is inset 2.34dp, about half the 4.67dp stroke, so the stroke sits in the band
        // between the view edge and the background inset by 4.67dp.
        arcBounds = new RectF(0 + ScreenUtils.dipToPx(context, 2.34f), ScreenUtils.dipToPx(context, 2.34f), width - ScreenUtils.dipToPx(context, 2.34f), height - ScreenUtils.dipToPx(context, 2.34f));
    }

    @Override
    public void run() {
        while (!stopped && Thread.currentThread() == worker) {
            try {
                // (1/9)*1000 truncates to 111 ms per step.
                Thread.sleep((int) ((1.0f / 9) * 1000));
            } catch (InterruptedException e) {
                // An interrupt only logs; the loop condition decides whether to continue.
                e.printStackTrace();
            }
            // While the view is not visible the angle holds, so the countdown pauses.
            if (getVisibility() == View.VISIBLE) {
                postInvalidate();
                setAngle(getAngle() + angleStep);
                // dismiss changes view state, so it is posted to the UI thread instead of being
                // called from the worker.
                if (getAngle() >= 360) {
                    setAngle(0);
                    post(new Runnable() {
                        @Override
                        public void run() {
                            dismiss();
                        }
                    });
                }
            }
        }
    }

    public void setOnCancleListener(CancelCallback listener) {
        this.cancelListener = listener;
    }

}
