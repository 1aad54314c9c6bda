/*
 * Animates one bitmap bubble that rises from the bottom of a strip maxX wide and height tall,
 * drifting sideways and fading as it climbs. A caller sets the public bitmap, then calls update
 * and draw each frame: update moves rect and recomputes alpha, draw applies that alpha to the
 * paint, and a false result from update means the bubble is done. startTime is only stored for the
 * caller.
 */
package com.quavovo.hsing.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.TypedValue;

import com.quavovo.hsing.utils.ScreenUtils;

import java.util.Random;

public class FloatingBubble {

    private RectF rect;
    public Bitmap bitmap;
    private Paint paint;
    private float alpha = 0xff;
    private long startTime;
    private Random random = new Random();
    private int sideStep;
    private int maxX;
    private int height;
    private float riseSpeed;
    private int direction;//0:stay, 1: right, -1: left
    private float speedX;

    public FloatingBubble(Context context, int maxX, int height) {
        paint = new Paint();
        paint.setAntiAlias(true);

        int r = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, context.getResources().getDisplayMetrics());
        // Starts as a zero-size rect at x = r (40dp in pixels) on the bottom edge; update grows it
        // until it is as wide as the bitmap.
        rect = new RectF(r, height, r, height);
        sideStep = ScreenUtils.dipToPx(context, 1);

        this.maxX = maxX;
        this.height = height;
        // alpha is still 255 here, so the bubble climbs height/255 pixels per update; for example,
        // height 1020 gives 4.
        riseSpeed = height / alpha;
        speedX  = new Random().nextFloat() + 0.5f;
        direction = new Random().nextInt(2) == 0 ? -1 : 1;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getStartTime() {
        return this.startTime;
    }

    public void draw(Canvas canvas) {
        paint.setAlpha((int) alpha);
        canvas.drawBitmap(bitmap, null, rect, paint);
    }

    public boolean update() {
        if (direction == 0) {
            direction *= (random.nextInt(60) == 0 ? -1 : 1);
        }
        rect.left += direction * speedX;
        rect.top -= riseSpeed;
        rect.right += direction * speedX;
        rect.bottom -= riseSpeed;
        // Grows by sideStep on every side each update until the width reaches the bitmap width.
        if(rect.width() < bitmap.getWidth()) {
            rect.left -= sideStep;
            rect.right += sideStep;
            rect.top -= sideStep;
            rect.bottom += sideStep;
        }
        if(rect.left < 0) {
            rect.right += -rect.left;
            rect.left = 0;
            direction = 1;
            speedX = new Random().nextFloat() + 0.5f;
            // This is integer division: height 1020 gives 4, plus a random 0.5 to 1.5.
            riseSpeed = height / 0xff + new Random().nextFloat() + 0.5f;
        }
        if(rect.right > maxX) {
            rect.left -= rect.right - maxX;
            rect.right = maxX;
            direction = -1;
            speedX = new Random().nextFloat() + 0.5f;
            riseSpeed = height / 0xff + new Random().nextFloat() + 0.5f;
        }
        // Opacity follows the height still to climb: top 510 of height 1020 gives 127.5, drawn as
        // 127.
        alpha = 0xff * rect.top / height;
        if (alpha < 0) {
            alpha = 0;
        }
        return !(alpha <= 0 || rect.top < 0);
    }
}
