/*
 * Draws a two-colour score bar in which the red bar's width is the red share of red plus blue
 * scores, clamped so that each side keeps at least minWidth pixels. onMeasure records the measured
 * width, and on the first width change it applies the stored scores. updateScores turns the scores
 * into a red width. It then either animates to that width through animateWidth, or lays it out at
 * once and reports it to the WidthListener.
 */
package com.quavovo.hsing.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.cwj.hsing.R;
import com.quavovo.hsing.utils.ScreenUtils;

public class KroomPKView  extends LinearLayout {

  private ImageView redBar;
  private ValueAnimator animator;
  /**
   * Last value emitted by the running animator; a new animation that interrupts it starts from
   * here.
   */
  private int animatedWidth;
  private int redScore = 1;
  private int blueScore = 1;
  private int width;
  private int minWidth;

  private WidthListener listener;
  /**
   * Makes onMeasure reapply the stored scores only on the first width change.
   */
  private boolean needsLayout = true;

  public KroomPKView(Context context) {
    super(context);
  }

  @Override protected void onFinishInflate() {
    super.onFinishInflate();

    redBar = (ImageView) findViewById(R.id.pk_red);
    ImageView blue = (ImageView)findViewById(R.id.pk_blue);
    // Default minimum for each side; setMinWidth can override it, but updateScores resets it
    // whenever both scores are zero.
    minWidth = ScreenUtils.dipToPx(20.67F);
  }

  @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    // updateScores reads width, so calling it before the first measure gives width 0 and the red
    // bar clamps to minWidth.
    if (width != getMeasuredWidth()) {
      width = getMeasuredWidth();
      if (needsLayout) {
        needsLayout = false;
        updateScores(redScore, blueScore, false);
      }
    }
  }

  public void animateWidth(int start, int end) {
    if (animator != null) {
      // Starting from the interrupted animation's current value keeps the bar from jumping back to
      // its laid-out width.
      start = animatedWidth;
      animator.cancel();
      animator = null;
    }

    animator = ValueAnimator.ofInt(start, end);
    animator.setDuration(1000);
    animator.setInterpolator(new LinearInterpolator());
    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override public void onAnimationUpdate(ValueAnimator animation) {
        // Each frame writes the width into the layout params and requests a layout, over a linear
        // 1000 ms.
        animatedWidth = (Integer) animation.getAnimatedValue();
        ((LinearLayout.LayoutParams) redBar.getLayoutParams()).width = animatedWidth;
        redBar.requestLayout();
        animation.clone();
      }
    });
    animator.start();
  }

  public KroomPKView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void setListener(WidthListener listener) {
    this.listener = listener;
  }

  /**
   * Sizes the red bar by the score ratio, keeping at least minWidth for both sides.
   * Returns the target red width when animating, otherwise 0.
   */
  public int updateScores(int red, int blue, boolean animate) {
    float scale;
    // Both zero would make the scale 0/0; treating them as 1:1 gives an even split.
    if (red == 0 && blue == 0) {
      red = 1;
      blue = 1;
      minWidth = ScreenUtils.dipToPx(20.67F);
    }
    this.redScore = red;
    this.blueScore = blue;
    // Example: red 3, blue 1, width 400 gives scale 0.75 and redWidth 300; with minWidth 60 that
    // lies inside [60, 340], so it is kept.
    scale = red * 1.0f / (red + blue);
    int redWidth = (int) (width * scale);
    if (redWidth < minWidth) {
      redWidth = minWidth;
    } else if (redWidth > (width - minWidth)) {
      redWidth = (width - minWidth);
    }

    ((LinearLayout.LayoutParams) redBar.getLayoutParams()).width = redWidth;

    if (animate) {
      animateWidth(redBar.getWidth(), redWidth);
      // On the animated path the listener is not called and the caller gets the target width
      // instead.
      return redWidth;
    } else {
      redBar.requestLayout();
      if (listener != null) {
        listener.onWidthChanged(redWidth);
      }
    }
    return 0;
  }


  public void setMinWidth(int dipToPx) {
    minWidth = dipToPx;
  }

  public interface WidthListener {
    void onWidthChanged(int width);
  }
}
