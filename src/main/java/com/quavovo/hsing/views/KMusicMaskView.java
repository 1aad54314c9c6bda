/*
 * Full-screen mask for a download: a filled circle with a ring, a progress arc starting at the
 * top, a centered percentage and a rotating tip line beneath. initDrawing computes all geometry
 * and paints once, from onFinishInflate, so the view must come from XML before it draws.
 * setDownloadProgress and nextTip only change the arc, the texts and their x positions, then
 * request a redraw with postInvalidate. It consumes every touch, so nothing under the mask reacts.
 */
package com.quavovo.hsing.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.ScreenUtils;

public class KMusicMaskView extends View {
    private int strokeWidth;

    private int outerRadius;
    private int innerRadius;

    private Paint backgroundPaint;
    private Paint innerRingPaint;
    private Paint progressPaint;
    private Paint percentPaint;
    private Paint tipsPaint;

    private int sweepAngle;
    private RectF arcRect;

    private int ringColor = 0xFF6F6863;

    private int centerX;
    private int centerY;
    private int percentX;
    private int percentY;
    private int tipsX;
    private int tipsY;

    private String percentText;
    private String[] tips;

    private int tipIndex;

    private void initDrawing() {
        // Geometry is in screen coordinates. The center is at half the screen width, not the view
        // width, and 120dp + radius + stroke + 48dp from the top.
        strokeWidth = ScreenUtils.dipToPx(getContext(), 3);
        outerRadius = ScreenUtils.dipToPx(getContext(), 68);
        centerX = ScreenUtils.getScreenWidth(getContext()) / 2;
        centerY = ScreenUtils.dipToPx(getContext(), 120) + outerRadius + strokeWidth
                + ScreenUtils.dipToPx(getContext(), 48);

        // The ring and the arc are drawn at outerRadius + strokeWidth, just outside the filled
        // circle.
        innerRadius = outerRadius + strokeWidth;
        arcRect = new RectF(centerX - innerRadius, centerY - innerRadius,
                centerX + innerRadius, centerY + innerRadius);

        backgroundPaint = new Paint();
        backgroundPaint.setColor(HSingApplication.getInstance().getResources().getColor(R.color.light_orange2));
        backgroundPaint.setAntiAlias(true);

        innerRingPaint = new Paint();
        innerRingPaint.setColor(ringColor);
        innerRingPaint.setStyle(Paint.Style.STROKE);
        innerRingPaint.setStrokeWidth(strokeWidth);
        innerRingPaint.setAntiAlias(true);
        
        progressPaint = new Paint();
        progressPaint.setColor(HSingApplication.getInstance().getResources().getColor(R.color.orange));
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(strokeWidth);
        progressPaint.setAntiAlias(true);

        percentPaint = new Paint();
        percentPaint.setColor(getResources().getColor(R.color.orange));
        percentPaint.setTextSize(ScreenUtils.dipToPx(getContext(), 36));
        percentPaint.setAntiAlias(true);

        tipsPaint = new Paint();
        tipsPaint.setColor(getResources().getColor(R.color.pure_white));
        tipsPaint.setTextSize(ScreenUtils.dipToPx(getContext(), 14));
        tipsPaint.setAntiAlias(true);

        percentText = "0%";
        float textWidth = percentPaint.measureText(percentText);
        percentX = (int) ((ScreenUtils.getScreenWidth(getContext()) - textWidth) / 2f);
        // Baseline that centers the text vertically on centerY: half the text height below the
        // center, minus the descent.
        percentY = (int) (centerY + (percentPaint.descent() - percentPaint.ascent()) / 2f - percentPaint.descent());

        tips = ResourceManager.getInstance().getStringArray(R.array.downloading_tips);
        // Tips start at index 0, centered horizontally. tipsY puts the baseline 12dp plus one text
        // height below the ring.
        tipsX = (int) ((ScreenUtils.getScreenWidth(getContext()) - tipsPaint.measureText(tips[0])) / 2f);
        tipsY = (int) (centerY + outerRadius + strokeWidth + ScreenUtils.dipToPx(getContext(), 12)
                + (tipsPaint.descent() - tipsPaint.ascent()));
    }

    public void nextTip() {
        // Steps to the next tip and wraps to the first after the last.
        tipIndex++;
        if (tipIndex >= tips.length) {
            tipIndex = 0;
        }
        tipsX = (int) ((ScreenUtils.getScreenWidth(getContext()) - tipsPaint.measureText(tips[tipIndex])) / 2f);
        // postInvalidate lets this be called from a thread other than the UI thread.
        postInvalidate();
    }

    public KMusicMaskView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawCircle(centerX, centerY, outerRadius, backgroundPaint);
        canvas.drawCircle(centerX, centerY, innerRadius, innerRingPaint);
        // Starts at -90 degrees, the top, and sweeps clockwise by sweepAngle.
        canvas.drawArc(arcRect, -90, sweepAngle, false, progressPaint);
        canvas.drawText(percentText, percentX, percentY, percentPaint);
        canvas.drawText(tips[tipIndex], tipsX, tipsY, tipsPaint);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initDrawing();
    }

    public void setDownloadProgress(int progress) {
        // Integer form of progress * 3.6 degrees: 50 gives 180, and 33 gives 594 / 5 = 118.
        sweepAngle = progress * 18 / 5;
        percentText = progress + "%";
        float textWidth = percentPaint.measureText(percentText);
        // Re-centered because the text width changes with the number of digits.
        percentX = (int) ((ScreenUtils.getScreenWidth(getContext()) - textWidth) / 2f);
        postInvalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }
}
