/*
 * Image span that can draw its drawable centered on the text line instead of on the baseline, and
 * that sizes the line's metrics around that center.
 */
package com.quavovo.hsing.views;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

public class CenteredImageSpan extends ImageSpan {

    private boolean centerVertically;

    public CenteredImageSpan(Drawable b, boolean centerVertically) {
        super(b);
        this.centerVertically = centerVertically;
    }


    /**
     * 文字竖直方向上居中
     */
    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        // Without centering, the base ImageSpan drawing is used, but getSize below still reshapes
        // the line metrics.
        if (!centerVertically) {
            super.draw(canvas, text, start, end, x, top, y, bottom, paint);
            return;
        }
        Drawable b = getDrawable();
        canvas.save();
        Paint.FontMetricsInt fmi = paint.getFontMetricsInt();
        // Centers on the midpoint of ascent and descent. For example, y = 100, ascent = -40,
        // descent = 10 and a bounds bottom of 20 give (110 + 60) / 2 - 10 = 75, so the drawable
        // spans 75 to 95 around 85.
        int transY = ((y + fmi.descent + y + fmi.ascent) / 2) - (b.getBounds().bottom / 2);
        canvas.translate(x, transY);
        b.draw(canvas);
        canvas.restore();
    }


    /**
     * 文字竖直方向上居中
     */
    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fontMetricsInt) {
        final Drawable d = getDrawable();
        Rect rect = d.getBounds();

        if (fontMetricsInt != null) {
            Paint.FontMetricsInt fmPaint = paint.getFontMetricsInt();
            int fontHeight = fmPaint.descent - fmPaint.ascent;
            int drHeight = rect.bottom - rect.top;

            // Makes the line exactly as tall as the drawable. A drawable of height 40 with a font
            // height of 20 gives ascent -30 and descent 10.
            fontMetricsInt.ascent = -(((drHeight + fontHeight) / 2));
            fontMetricsInt.bottom = (drHeight - fontHeight) / 2;
            fontMetricsInt.top = fontMetricsInt.ascent;
            fontMetricsInt.descent = fontMetricsInt.bottom;
        }

        // The width is the drawable's right bound, so bounds must be set before the span is
        // measured.
        return rect.right;
    }
}
