/*
 * Draws outlined text by keeping a second, unattached TextView whose paint uses STROKE style and
 * drawing it beneath this view's own text. Text, measure specs and layout bounds are copied to
 * that helper on each pass so the two stay aligned, while the stroke color and width come from
 * their own setters. On the first measure that has both text and a width, over-long text is
 * shortened once with a trailing ellipsis.
 */
package com.quavovo.hsing.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quavovo.hsing.utils.ScreenUtils;

public class StrokeTextView extends DrawableCenterTextView {

    private TextView strokeText = null;
    /**
     * Set after the first truncation, so later measures and later setText calls are never
     * shortened.
     */
    private boolean measured = false;

    public StrokeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        strokeText = new TextView(context, attrs);
        applyStrokeStyle();
    }

    public StrokeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        strokeText = new TextView(context, attrs, defStyleAttr);
        applyStrokeStyle();
    }

    public StrokeTextView(Context context) {
        super(context);
        strokeText = new TextView(context);
        applyStrokeStyle();
    }

    public void setStrokeTextSize(int unit, float size) {
        strokeText.setTextSize(unit, size);
    }

    public void applyStrokeStyle() {
        // Copies this view's gravity at construction; setLayoutParams later forces CENTER.
        strokeText.setGravity(getGravity());
        TextPaint tp = strokeText.getPaint();
        tp.setStrokeWidth(ScreenUtils.dipToPx(1.0F));
        // STROKE makes the helper paint only glyph outlines, 1dp wide unless setStrokeWidth
        // changes it.
        tp.setStyle(Paint.Style.STROKE);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        // Outline first, then the normal fill on top, so the fill covers the inner half of the
        // stroke and the outline shows around the glyph edges.
        strokeText.draw(canvas);
        super.onDraw(canvas);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        strokeText.layout(left, top, right, bottom);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (!measured) {
            String content = getText().toString();
            int maxWidth = getMeasuredWidth();
            if (!TextUtils.isEmpty(content) && maxWidth != 0) {
                float width = getPaint().measureText(content);
                Log.i("TEST", "stroke onMeasure " + content + ", " + width + " : " + maxWidth + " : " + content.length());
                boolean ellipsis = false;
                // Drops one character per pass and measures with the ellipsis appended. Example:
                // maxWidth 100 and "abcdef" at 120px measures "abcde..." next, and so on until it
                // fits. If nothing fits, content reaches empty, the next substring throws, and the
                // loop ends with empty text and no ellipsis.
                while (width > maxWidth) {
                    try {
                        content = content.substring(0, content.length() - 1);
                        width = getPaint().measureText(content + "...");
                        ellipsis = true;
                    } catch (StringIndexOutOfBoundsException e) {
                        e.printStackTrace();
                        ellipsis = false;
                        break;
                    }
                }
                setText(content + (!ellipsis ? "" : "..."));
                measured = true;
            }
        }

        // 只在文字变化时更新描边文字
        CharSequence charSequence = strokeText.getText();
        // Copying only on a change keeps repeated measures from resetting the helper's text and
        // invalidating every time.
        if (charSequence == null || !charSequence.equals(getText())) {
            strokeText.setText(getText());
            postInvalidate();
        }
        // Measured with the same specs as this view so both end up the same size.
        strokeText.measure(widthMeasureSpec, heightMeasureSpec);
    }

    /*
     * 同步描边文字的布局参数
     */
    @Override
    public void setLayoutParams(android.view.ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);
        strokeText.setLayoutParams(params);
        strokeText.setGravity(Gravity.CENTER);
    }

    /*
     * 描边的颜色
     */
    public void setStrokeColor(int color) {
        strokeText.setTextColor(color);
    }

    /*
     * 描边的宽度
     */
    public void setStrokeWidth(int width) {
        // The width is in pixels on the helper's paint and replaces the 1dp default from
        // applyStrokeStyle.
        TextPaint tp = strokeText.getPaint();
        tp.setStrokeWidth(width);
    }

}
