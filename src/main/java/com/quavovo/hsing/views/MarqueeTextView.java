/*
 * Scrolls one line of text from right to left across the view, with chosen substrings drawn over
 * it in a second colour. setText stores the text and records each highlighted substring as a
 * Segment at the measured x-offset of its match. measureLayout caches the view width, the text
 * width and a vertically centred baseline. onDraw renders the text once into a cached bitmap and
 * then draws that bitmap at scrollOffset. A worker thread, started in onAttachedToWindow, moves
 * scrollOffset left by one dip about every 20 ms and requests a redraw, until onDetachedFromWindow
 * sets stopped.
 */
package com.quavovo.hsing.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.cwj.hsing.R;
import com.quavovo.hsing.utils.ScreenUtils;

import java.util.ArrayList;

public class MarqueeTextView extends View implements Runnable {
    /**
     * One dip in pixels; the worker moves the text by this amount on each tick.
     */
    public static final int unitPx = ScreenUtils.dipToPx(1);

    private TextPaint lightPaint, goldPaint;
    private int viewWidth;
    private float textWidth, baseline;
    private RectF bounds;
    /**
     * Both fields are volatile because the UI thread writes them and the worker's loop reads them
     * on every pass.
     */
    private volatile boolean stopped;
    private volatile Thread worker;
    /**
     * The worker thread writes this and the UI thread reads it in onDraw; negative values shift
     * the text left of the view's edge.
     */
    private int scrollOffset = 0;

    private String tailText = "";
    private String mainText = "";

    /**
     * Each entry is a substring drawn in the gold paint at its own x-offset, on top of the
     * light-coloured main text.
     */
    private ArrayList<Segment> segments = new ArrayList<Segment>();

    private Bitmap cacheBitmap;

    public MarqueeTextView(Context context) {
        this(context, null);
    }

    public MarqueeTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MarqueeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaints();
    }

    private void initPaints() {
        lightPaint = new TextPaint();
        lightPaint.setAntiAlias(true);
        lightPaint.setColor(getResources().getColor(R.color.light_color));
        lightPaint.setTextSize(ScreenUtils.dipToPx(11.3f));
        goldPaint = new TextPaint();
        goldPaint.setAntiAlias(true);
        goldPaint.setColor(getResources().getColor(R.color.avatar_gold_yellow));
        goldPaint.setTextSize(ScreenUtils.dipToPx(11.3f));
        bounds = new RectF(0, 0, 0, 0);
    }

    /**
     * When setText runs before layout, getWidth is still 0; onSizeChanged calls this again once
     * the real size is known.
     */
    private void measureLayout() {
        viewWidth = this.getWidth();
        bounds.right = viewWidth;
        bounds.bottom = this.getHeight();

        // Segment offsets are also measured with lightPaint, and both paints use the same text
        // size, so highlights line up with the main text.
        textWidth = lightPaint.measureText(mainText, 0, mainText.length());
        baseline = computeBaseline(lightPaint, bounds);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        stopped = false;
        // A new thread is created on every attach, and the loop also checks that it is still the
        // current worker, so an older thread ends once it has been replaced.
        worker = new Thread(this);
        worker.start();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        measureLayout();
        // Dropping the cache makes the next draw rebuild the bitmap at the new height.
        cacheBitmap = null;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopped = true;
        if (cacheBitmap != null && !cacheBitmap.isRecycled()) {
            cacheBitmap.recycle();
            cacheBitmap = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (this.getVisibility() != VISIBLE || TextUtils.isEmpty(mainText)) {
            return;
        }
        if (cacheBitmap == null) {
            // Built only when cacheBitmap is null, which is the first visible draw after attach;
            // onDetachedFromWindow, onSizeChanged and setText clear it.
            cacheBitmap = Bitmap.createBitmap((int) textWidth, this.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas txtCanvas = new Canvas(cacheBitmap);
            txtCanvas.drawText(mainText, 0, mainText.length(), 0, baseline, lightPaint);
            for (Segment segment : segments) {
                txtCanvas.drawText(segment.text, 0, segment.text.length(), segment.offsetX, baseline, goldPaint);
            }
        }
        // The whole string is drawn once into the bitmap, so each frame is a single bitmap copy at
        // the current offset.
        canvas.drawBitmap(cacheBitmap, scrollOffset, 0, lightPaint);
    }

    @Override
    public void run() {
        long post;
        while (!stopped && Thread.currentThread() == worker) {
            post = System.currentTimeMillis();
            scrollOffset -= unitPx;
            // With unitPx 3, integer division gives a window of -1 to 1. In that window the tick
            // skips the wrap check and the 20 ms pause and requests a redraw at once.
            if (scrollOffset >= unitPx * -1 / 2 && scrollOffset <= unitPx / 2) {
                try {
                    Thread.sleep(0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                postInvalidate();
                continue;
            }

            // The wrap happens once the text and tailText have both left the view. For example, a
            // 200 px text with a 50 px tail wraps when the offset drops below -250.
            if (scrollOffset < -1 * textWidth - lightPaint.measureText(tailText, 0, tailText.length())) {
                //回到开始的位置
                scrollOffset = viewWidth;
            }
            try {
                // This sleeps for the rest of a 20 ms frame. If the tick took longer, the argument
                // is negative, Thread.sleep throws IllegalArgumentException, and the catch below
                // handles it.
                Thread.sleep(20 - (System.currentTimeMillis() - post));
            } catch (Exception e) {
                e.printStackTrace();
            }

            postInvalidate();
        }
        //线程退出后复位位移值
        scrollOffset = 0;
    }

    /**
     * Each key is looked up starting from the previous match's start plus one, so a key passed
     * twice maps to successive occurrences. For example, "a b a" with keys "a","a" gives matches
     * at indexes 0 and 4.
     */
    public void setText(String text, String... param) {
        mainText = text;
        int last = 0;
        for (String key:param) {
            Segment segment = new Segment();
            // The segment's offsetX is the width of the main text before the match.
            segment.offsetX = lightPaint.measureText(mainText, 0, mainText.indexOf(key, last));
            segment.text = key;
            last = mainText.indexOf(key, last) + 1;
            segments.add(segment);
        }
        measureLayout();
        cacheBitmap = null;
    }

    /**
     * The font's box, from fm.top to fm.bottom, is centred vertically in bounds. Because fm.top is
     * negative, subtracting it moves the baseline down from the box's top. Returns 0 if either
     * argument is null.
     */
    public static float computeBaseline(Paint paint, RectF bounds) {
        if (paint == null || bounds == null) {
            return 0;
        }
        Paint.FontMetrics fm = paint.getFontMetrics();
        return bounds.top + (bounds.height() - fm.bottom + fm.top) / 2 - fm.top;
    }

    public class Segment {
        public String text;
        public float offsetX;
    }
}
