/*
 * Sizing reaches the drawer through layoutLyrics, which is called from the first global layout
 * with a nonzero width and again from each onMeasure once a width is known. Touch handling pauses
 * the AudioController on press and shifts the drawer's base Y while dragging. On release it seeks
 * to the current line's start time, or restores the earlier position if the seek is refused.
 */
package com.quavovo.hsing.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;

import app.audio.AudioController;
import app.audio.AudioEngine;

import com.quavovo.hsing.model.LyricObject;
import com.quavovo.hsing.ui.recorded.KMusicActivity;
import com.quavovo.hsing.utils.Analytics;

/**
 * Draws lyrics through a LyricView2 and lets the user drag to a line and seek to it.
 */
public class LyricView extends View {
    protected LyricView2 drawer = null;

    private AudioController lyricSource;
    private AudioEngine lyricListener;
    /**
     * lastY is the previous raw Y of a drag. startProgress is the base Y at the start of the drag,
     * with 0 meaning not yet recorded.
     */
    private int lastY;
    private float startProgress;
    /**
     * savedLine is the current line at touch-down, restored when a seek fails. lastLine is the
     * last KMusicActivity.recordAttempt value already reported to analytics.
     */
    private int savedLine;
    private int lastLine;

    public LyricView(Context context) {
        super(context);
        init(context);
    }

    public LyricView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public void setVisibleRange(int startLine, int endLine)
    {
        drawer.startCountdown(startLine, endLine);
    }

    public void resetLyrics()
    {
        if (drawer != null)
        {
            drawer.release();
        }
    }

    public void init(Context context) {
        drawer = new LyricView2(context);
        drawer.setFontSizeMedium();
        getViewTreeObserver()
                .addOnGlobalLayoutListener(
                        new ViewTreeObserver.OnGlobalLayoutListener() {
                            @SuppressWarnings("deprecation")
                            @Override
                            public void onGlobalLayout() {
                                // Waits for a nonzero width, then removes the listener once the
                                // drawer has been sized, so it runs only until the first
                                // successful layout.
                                if (getWidth() != 0) {
                                    if (layoutLyrics())
                                        getViewTreeObserver()
                                                .removeGlobalOnLayoutListener(
                                                        this);
                                }
                            }
                        });
    }

    protected boolean layoutLyrics() {
        if (drawer != null) {
            int rwidth = getWidth();
            int rheight = getHeight();

            drawer.setClipRect(new Rect(0, 0, rwidth, rheight));
            drawer.setViewWidth(rwidth);
            drawer.setViewHeight(rheight);
            return true;
        }
        return false;
    }

    public LyricView2 getDrawer() {
        return drawer;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (drawer != null) {
            drawer.draw(canvas);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (getWidth() != 0) {
            layoutLyrics();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches go to the default View handling unless sources have been set and the drawer has
        // a highlighted line.
        if (lyricSource == null || !drawer.hasHighlight()) {
            return super.onTouchEvent(event);
        }
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:

                // Playback stays paused for the whole drag, and the drawer stays in multi-line
                // mode until release or cancel.
                lyricSource.pause();
                drawer.setMultiLineMode(true);
                lastY = (int) event.getRawY();
                savedLine = drawer.getCurrentLine();
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                drawer.setMultiLineMode(false);

                int clickedLine = drawer.getCurrentLine();

                if (clickedLine >= 0
                        && clickedLine < drawer.getLyricList().size()) {
                    LyricObject obj = drawer.getLyricList().get(clickedLine);
                    if (obj.mIsPart) {
                        // Go back to original position
                        clickedLine--;
                        obj = drawer.getLyricList().get(clickedLine);
                    }

                    lyricSource.resume();
                    // seekTo receives the target start time and the engine's current position. On
                    // success, the drawer restarts its countdown at that line, and the analytics
                    // event is sent only once per record attempt value.
                    if (lyricSource.seekTo(obj.begintime,
                            lyricListener.getCurrentPosition()))
                    {
                        drawer.startCountdown(clickedLine, obj.begintime);
                        if (lastLine != KMusicActivity.recordAttempt) {
                            Analytics.reportTypedEvent(
                                    "record_audio_pass_progress", "");
                            lastLine = KMusicActivity.recordAttempt;
                        }

                    }
                    else
                    {
                        // A refused seek puts the lyrics back at the line and base Y they had
                        // before the drag.
                        drawer.setCurrentLine(savedLine);
                        drawer.setBaseY(startProgress);
                    }

                    // Cleared so the next drag records its own starting base Y.
                    startProgress = 0;

                }
                else
                {
                    lyricSource.resume();
                }

                break;
            case MotionEvent.ACTION_MOVE:

                int deltaY = (int) (event.getRawY() - lastY);
                lastY = (int) event.getRawY();
                // Only the first move of a drag records the starting base Y. Each move then adds
                // the change in raw Y to the base Y; for example, a move from 400 to 430 adds 30.
                if (startProgress == 0) {
                    startProgress = drawer.getBaseY();
                }
                drawer.setBaseY(drawer.getBaseY() + deltaY);
                invalidate();
                // Returns early, so moves skip the shared invalidate below.
                return true;
            default:
                break;
        }
        invalidate();
        return true;
    }

    public void setSources(AudioController controller, AudioEngine listener) {
        lyricSource = controller;
        lyricListener = listener;
    }

    public void setShowLines(int showLines) {
        drawer.setMaxLines(showLines);
    }
}
