/*
 * A text button that counts down with a shrinking arc, then hides itself and notifies a cancel
 * callback. startCountdown sets the timing and starts a worker thread, which sleeps one frame,
 * advances the shared angle and requests a redraw. onDraw reads that angle to draw the arc and the
 * remaining number. Angle access is synchronized because the worker and the UI thread both use it,
 * and the finish step is posted back to the UI thread.
 */
package com.quavovo.hsing.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.cwj.hsing.R;
import com.quavovo.hsing.listener.CancelCallback;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.ScreenUtils;
import com.quavovo.hsing.utils.ApiConfig;

import java.util.Locale;

public class SkipButton extends TextView implements Runnable {

  /**
   * true once the view has been detached from its window.
   */
  private boolean detached = false;

  public SkipButton(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.context = context;
    angleStep = 4.0f;

    paint = new Paint();
    paint.setAntiAlias(true);
    paint.setStrokeWidth(ScreenUtils.dipToPx(context, 2));
    
    if (ApiConfig.appName.equals("oksing")) {
      arcColor = 0xB335A2E7;
    } else {
      arcColor = 0xB3FF8022;
    }

  }

  /**
   * 记录画伊始的角度
   */
  private float angle = 0.0f;

  private synchronized float getAngle() {
    return angle;
  }

  private synchronized void setAngle(float int1) {
    angle = int1;
  }

  private int countdown = 2;

  private volatile Thread countdownThread;

  public void startCountdown(int countdown) {
    // The stored count is one less than given because onDraw adds one back. The delay spreads 90
    // four-degree frames over the given seconds: for 3 it is 4 * 3 * 1000 / 360 = 33.3 ms,
    // truncated to 33 when slept.
    this.countdown = countdown - 1;
    frameDelay = angleStep * countdown * 1000.0f / 360.0f;
    setText(String.format(Locale.US, ResourceManager.getInstance().getString(R.string.skip_button_count), 4));
    setAngle(0);
    if (getVisibility() == View.GONE) {
      setVisibility(View.VISIBLE);
    }
    // Each call starts a new thread; an earlier one stops at its next step.
    countdownThread = new Thread(this);
    countdownThread.start();
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    detached = false;
    setAngle(0.0f);
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    detached = true;
  }

  private Paint paint;
  private float frameDelay;

  @Override
  protected void onDraw(Canvas canvas) {
    // The shown number is the stored count scaled by the remaining fraction of the circle, plus
    // one. For a 3-second countdown the stored count is 2, so angle 0 shows 3, angle 180 shows 2
    // and angle 360 shows 1.
    setText(String.format(Locale.US, ResourceManager.getInstance().getString(R.string.skip_button_count),
        (int) (countdown * (1.0f - getAngle() / 360.0f)) + 1));
    canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));

    paint.setStyle(Paint.Style.FILL);
    paint.setColor(0xB2FFFFFF);
    // Corner radii of half the width and height round the ends into a pill-shaped background.
    canvas.drawRoundRect(bgRect, viewWidth / 2, viewHeight / 2, paint);

    paint.setStyle(Paint.Style.STROKE);
    paint.setColor(arcColor);
    float angle = getAngle();
    // Angle 270 is the top of the circle. The arc starts there plus the elapsed angle and sweeps
    // what remains, so at angle 90 it runs clockwise from the 3 o'clock point back to the top.
    canvas.drawArc(arcRect, angle + 270, 360 - angle, false, paint);
    super.onDraw(canvas);
  }

  private float angleStep;
  private RectF bgRect;
  private RectF arcRect;
  private int viewWidth;
  private int viewHeight;
  private Context context;

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    viewWidth = getMeasuredWidth();
    viewHeight = getMeasuredHeight();

    bgRect = new RectF(0, 0, viewWidth, viewHeight);
    // The 1.1dp inset on each side keeps the 2dp stroke, which is centered on the path, inside the
    // view's bounds.
    arcRect = new RectF(0 + ScreenUtils.dipToPx(context, (float) 1.1), 0 + ScreenUtils.dipToPx(context, (float) 1.1),
        viewWidth - ScreenUtils.dipToPx(context, (float) 1.1), viewHeight - ScreenUtils.dipToPx(context, (float) 1.1));
  }

  private int arcColor = 0xB3FF8022;

  @Override
  public void run() {

    // The thread ends on detach or when a newer countdown starts. While the view is not visible it
    // keeps sleeping without advancing.
    while (!detached && countdownThread == Thread.currentThread()) {
      try {
        Thread.sleep((long) frameDelay);
      } catch (Exception e) {
        e.printStackTrace();
      }

      if (getVisibility() == View.VISIBLE && countdownThread == Thread.currentThread()) {
        postInvalidate();
        setAngle(getAngle() + angleStep);
        if (getAngle() >= 360) {
          // Clamping stops the sweep from turning negative and the shown number from dropping
          // below one.
          setAngle(360);
          post(new Runnable() {
            @Override
            public void run() {
              onCountdownFinished();
            }
          });
        }
      }
    }

  }

  private CancelCallback cancelCallback;

  public void setOnCancleListener(CancelCallback callback) {
    cancelCallback = callback;
  }

  public void onCountdownFinished() {
    setVisibility(View.GONE);
    if (cancelCallback != null)
      cancelCallback.onCancel();
  }
}
