/*
 * Draws a number as a row of digit images taken from ShowGift.numBitmaps. setNumText picks one
 * bitmap per character and asks for a new layout. onMeasure sizes the row from the raw bitmap
 * widths at a fixed 22dp height. onDraw scales each digit to the view height, keeping its aspect
 * ratio, with a 1dp gap between digits.
 */
package com.quavovo.hsing.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.quavovo.hsing.utils.ScreenUtils;

public class GiftNum extends View {
    public GiftNum(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setAntiAlias(true);
    }

    private Paint paint = new Paint();
    private String numText;

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn until setNumText has been called.
        if (numText == null
            || digitBitmaps == null
            || digitBitmaps.length == 0) return;
        int left = 0;
        for(int i=0; i<numText.length(); i++) {
            // Each digit keeps its aspect ratio at full view height. Example: a 30x40 bitmap in a
            // 66px-tall view gets 30*66/40 = 49px of width, using integer division.
            digitRects[i] = new RectF(left, 0, left + digitBitmaps[i].getWidth()*getHeight()/digitBitmaps[i].getHeight(), getHeight());
            left += digitRects[i].width() + ScreenUtils.dipToPx(getContext(), 1);
        }
        for(int i=0; i<numText.length(); i++)
            canvas.drawBitmap(digitBitmaps[i], null, digitRects[i], paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width adds the unscaled bitmap widths plus 1dp per digit. Without a number, the
        // default measurement applies.
        if (numText != null) {
            int height = ScreenUtils.dipToPx(getContext(), 22);
            int width = 0;
            for(int i=0; i<numText.length(); i++) {
                width += digitBitmaps[i].getWidth() + ScreenUtils.dipToPx(getContext(), 1);
            }
            setMeasuredDimension(width, height);
        }
        else
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * The fixed arrays hold at most four digits.
     */
    private Bitmap[] digitBitmaps = new Bitmap[4];
    private RectF[] digitRects = new RectF[4];
    /**
     * Each character must be a digit 0 to 9, because it is parsed and used as an index into
     * ShowGift.numBitmaps; anything else makes parseInt throw.
     */
    public void setNumText(String numText) {
        this.numText = numText;
        for (int i = 0; i < numText.length(); ++i)
            digitBitmaps[i] = ShowGift.numBitmaps[Integer.parseInt(numText.charAt(i)+"")];
        requestLayout();
    }
}
