/*
 * A bubble that shows an image and a number and can shake without end. Its child views are looked
 * up, not inflated, so they must already be children of this layout, as they are once XML
 * inflation finishes. The shake animation is loaded at that point and runs only when startShake is
 * called.
 */
package com.quavovo.hsing.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;

public class SilkBagBubbleLayout extends RelativeLayout {
  private ImageView bubbleImage;
  private TextView numText;
  private Animation shakeAnimation;

  public SilkBagBubbleLayout(Context context) {
    super(context);

    initViews();
  }

  private void initViews() {
    bubbleImage = (ImageView) findViewById(R.id.bubble_image);
    numText = (TextView) findViewById(R.id.bubble_num);

    shakeAnimation =
        AnimationUtils.loadAnimation(HSingApplication.getInstance(), R.anim.shake_top2bottom);
    // An infinite repeat in reverse mode makes the motion swing back and forth instead of jumping
    // back to its start on each cycle.
    shakeAnimation.setRepeatCount(Animation.INFINITE);
    shakeAnimation.setRepeatMode(Animation.REVERSE);
  }

  public void startShake() {
    startAnimation(shakeAnimation);
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();
    initViews();
  }

  public void setImage(int id) {
    // This sets the background, while the Bitmap overload sets the image content, so the two can
    // be layered.
    bubbleImage.setBackgroundResource(id);
  }

  public void setNum(String num) {
    numText.setText(num);
  }

  public void setImage(Bitmap icon) {
    bubbleImage.setImageBitmap(icon);
  }

  public SilkBagBubbleLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
  }
}
