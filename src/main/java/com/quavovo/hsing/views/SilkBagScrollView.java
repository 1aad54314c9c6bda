/*
 * A ScrollView that reports every scroll to a single listener. It passes the new vertical offset
 * together with a threshold derived from the position of a child found after inflation.
 */
package com.quavovo.hsing.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

import com.cwj.hsing.R;

public class SilkBagScrollView extends ScrollView {
  public SilkBagScrollView(Context context) {
    super(context);
  }
  
  private View topView;

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();
    topView = findViewById(R.id.silkbag_top);
  }
  
  @Override
  protected void onScrollChanged(int l, int t, int oldl, int oldt) {
    super.onScrollChanged(l, t, oldl, oldt);
    if (colorChangeListener != null) {
      // The threshold is the top view's offset minus 300 pixels; with that top at 800, the
      // listener receives 500.
      colorChangeListener.onColorChange(t, topView.getTop() - 300);
    }
  }

  public SilkBagScrollView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }
  
  private OnColorChangeListener colorChangeListener;
  
  public void setOnColorChangeListener(OnColorChangeListener listener) {
    this.colorChangeListener = listener;
  }

  public interface OnColorChangeListener {
    public void onColorChange(int y, int height);
  }
  
}
