/*
 * Draws the image, then outlines it with a rounded rectangle in a colour taken from a custom XML
 * attribute.
 */
package com.quavovo.hsing.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.quavovo.hsing.utils.ScreenUtils;

public class BorderImageView extends ImageView {

    private Paint borderPaint;
    private int borderColor;
    private String shadowNamespace = "http://shadow.com";

    public BorderImageView(Context context, AttributeSet attrs) {

        super(context, attrs);
        // The layout XML must give BorderColor in this namespace as a colour string that
        // Color.parseColor accepts, such as "#RRGGBB"; an unknown format throws
        // IllegalArgumentException.
        borderColor = Color.parseColor(attrs
                .getAttributeValue(shadowNamespace, "BorderColor"));
        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Rect rect = canvas.getClipBounds();
        // The clip bounds are moved in by 1 px on each side so the stroke stays inside the view;
        // the corner radius is 4 dp.
        int shadowWidth = 1;
        rect.bottom -= shadowWidth;
        rect.top += shadowWidth;
        rect.left += shadowWidth;
        rect.right -= shadowWidth;
        // 边框
        borderPaint.setColor(borderColor);
        borderPaint.setStyle(Paint.Style.STROKE);
        RectF rectF = new RectF(rect);
        canvas.drawRoundRect(rectF, ScreenUtils.dipToPx(4), ScreenUtils.dipToPx(4), borderPaint);
    }

}
