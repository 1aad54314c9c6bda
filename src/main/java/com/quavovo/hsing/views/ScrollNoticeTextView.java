/*
 * Draws a one-line notice next to an underlined link label read from go_now, and scrolls both
 * sideways when the notice is wider than the view's max width. When appName is gosing the link
 * comes first; otherwise the notice does. setScrollText measures both strings under lock and arms
 * scrolling. A background thread started in onFinishInflate moves the shared scrollOffset by 1 dp
 * per tick under the same lock and calls postInvalidate, while onDraw places the two strings from
 * that offset and switches the thread's sleep from 1000 ms to 20 ms once a new scroll is seen.
 */
package com.quavovo.hsing.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatTextView;

import com.cwj.hsing.R;
import com.quavovo.hsing.utils.ApiConfig;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.ScreenUtils;

public class ScrollNoticeTextView extends AppCompatTextView implements Runnable {
    private Rect textRect = new Rect();
    private Rect goRect = new Rect();
    private CharSequence text;
    private int scrollOffset;
    private int step = ScreenUtils.dipToPx(1.0F);
    private int maxWidth;
    /**
     * Sleep between ticks: 1000 ms while idle or before the first draw of a new text, 20 ms while
     * scrolling.
     */
    private long delay = 1000;
    private boolean scrolling;
    private boolean needsReset;
    private boolean stopped;
    /**
     * Makes the thread pause 600 ms before the first move of a new text.
     */
    private boolean delayStart;
    /**
     * Guards the text, bounds, offset and flags between setScrollText and the thread; onDraw and
     * onTouchEvent read them without it.
     */
    private Object lock = new Object();
    private NoticeClickListener listener;
    private String goText;

    public ScrollNoticeTextView(Context context) {
        super(context);
    }

    public ScrollNoticeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The thread sees the flag at its next loop check, up to one sleep later; only onFinishInflate
     * starts a thread.
     */
    public void stop() {
        stopped = true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (scrolling && needsReset) {
            needsReset = false;
            delay = 20;
        }
        Paint.FontMetrics fm = getPaint().getFontMetrics();
        // Centres the text's full height on the view, for example height 40, top -10, bottom 3,
        // descent 2 gives 20 - 2 + 6.5 = 24.5.
        float y = getMeasuredHeight() / 2 - fm.descent + (fm.bottom - fm.top) / 2;

        int textX = scrollOffset;
        int linkX = scrollOffset + textRect.width();
        if (ApiConfig.appName.equals("gosing")) {
            textX = scrollOffset + goRect.width();
            linkX = scrollOffset;
        }

        canvas.drawText(text.toString(), textX, y, getPaint());

        //蓝色字体
        Paint mPaint = new Paint();
        mPaint.setTextSize(getTextSize());
        mPaint.setUnderlineText(true);
        mPaint.setColor(getContext().getResources().getColor(R.color.tips_bule));
        canvas.drawText(goText, linkX, y, mPaint);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // setScrollText scrolls only text wider than this width, the screen width less 118.67 dp.
        maxWidth = ScreenUtils.getScreenWidth() - ScreenUtils.dipToPx(118.67F);
        setMaxWidth(maxWidth);
        getPaint().setColor(getResources().getColor(R.color.pure_white));
        stopped = false;
        scrolling = false;
        new Thread(this).start();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Zero means not yet placed. For gosing the content is right-aligned with a 2 px margin,
        // so width 500, text 600 and link 60 give 500 - 2 - 600 - 60 = -162, which scrolling
        // raises to 0. A finished gosing scroll leaves 0, so the next measure pass puts the
        // content back at its start.
        if (scrollOffset == 0) {
            if (ApiConfig.appName.equals("gosing")) {
                scrollOffset = getMeasuredWidth() - 2 - textRect.width() - goRect.width();
            } else {
                scrollOffset = 0;
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without a listener the view takes no part in the touch stream.
        if (listener == null) {
            return false;
        }
        float x = event.getX();
        if (ApiConfig.appName.equals("gosing")) {
            // The region is the link and anything left of it for gosing, otherwise the link and
            // anything right of the notice; the listener runs for every event landing there,
            // whatever its action.
            if (x <= scrollOffset + goRect.width()) {
                listener.onNoticeClick();
            }
        } else {
            if (x >= textRect.width() + scrollOffset) {
                listener.onNoticeClick();
            }
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void run() {
        while (!stopped) {
            try {
                synchronized (lock) {
                    if (scrolling) {
                        if (delayStart) {
                            // Waits 600 ms; wait releases lock meanwhile, so setScrollText is not
                            // held up, and a text set meanwhile gets its own pause.
                            delayStart = false;
                            lock.wait(600);
                            continue;
                        }
                        if (ApiConfig.appName.equals("gosing")) {
                            // Gosing moves content right, with the offset growing toward 0; the
                            // other layout moves it left.
                            scrollOffset -= (-1) * step;
                        } else {
                            scrollOffset -= step;
                        }

                        boolean finished = false;
                        if (ApiConfig.appName.equals("gosing")) {
                            if (scrollOffset < 0) {
                                finished = false;
                            } else {
                                finished = true;
                                scrollOffset = 0;
                            }
                        } else {
                            // Stops once notice plus link end within width - 2 and clamps there;
                            // width 500, text 600 and link 60 end at -162.
                            if (scrollOffset + textRect.width() + goRect.width() > getMeasuredWidth() - 2) {
                                finished = false;
                            } else {
                                finished = true;
                                scrollOffset = getMeasuredWidth() - textRect.width() - goRect.width() - 2;
                            }
                        }


                        // A finished scroll does not repeat until setScrollText arms another, and
                        // the tick goes back to 1000 ms.
                        if (finished) {
                            scrolling = false;
                            needsReset = true;
                            delay = 1000;
                        }
                        postInvalidate();
                    }
                }
                // Sleeps outside the lock so setScrollText is not held up between ticks.
                Thread.sleep(delay);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public void setOnNoticeCilckListent(NoticeClickListener listener) {
        this.listener = listener;
    }

    public void setScrollText(CharSequence text) {
        synchronized (lock) {
            this.text = text;
            getPaint().getTextBounds(this.text.toString(), 0, this.text.length(), textRect);
            scrollOffset = 0;
            needsReset = true;
            delayStart = true;
            // Text no wider than maxWidth stays still, and the thread only idles.
            scrolling = textRect.width() > maxWidth;

            goText = ResourceManager.getInstance().getString(R.string.go_now);
            getPaint().getTextBounds(goText.toString(), 0, goText.length(), goRect);
        }
        // Outside the lock; onDraw never calls super, so TextView's own rendering of this text is
        // not shown.
        super.setText(text);
    }

    public interface NoticeClickListener {
        void onNoticeClick();
    }
}
