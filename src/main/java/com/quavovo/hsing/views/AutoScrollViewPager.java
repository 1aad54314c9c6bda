/*
 * Wraps the set adapter in a LoopPagerAdapter whose first and last pages are extra copies, and
 * translates between the caller's page numbers and the wrapper's. The public setCurrentItem adds
 * one, getRealCurrentItem maps back, and an idle-state listener jumps from an extra end page to
 * the page it copies. Paging that ViewPager does itself (keys, arrows, accessibility) runs with
 * internalPaging set, so its wrapper positions are not shifted again. A main-thread Runnable pages
 * forward each interval while autoScroll is on and not paused. A finger going down cancels it, and
 * lifting or cancelling the touch reposts it.
 */
package com.quavovo.hsing.views;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.quavovo.hsing.adapter.LoopPagerAdapter;

/**
 * Banner pager that loops (through a LoopPagerAdapter) and can page on by itself. Page numbers
 * given to and reported by it (setCurrentItem, OnPageClickListener) are those of the adapter the
 * caller set, not of the looping wrapper.
 */
public class AutoScrollViewPager extends ViewPager {

    public interface OnPageClickListener {
        void onPageClick(AutoScrollViewPager pager, int position);
    }

    /**
     * Runs scrollTask on the main thread; each start, resume, pause, stop, touch and detach
     * removes the pending post before anything is reposted, which keeps a single chain queued.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LoopPagerAdapter wrapperAdapter;
    private OnPageClickListener pageClickListener;
    private int interval;
    private boolean autoScroll;
    private boolean paused;
    private float downX, downY;
    private int touchSlop;
    /**
     * True while a ViewPager path that pages with wrapper positions is running, so that
     * setCurrentItem passes the item through unshifted.
     */
    private boolean internalPaging;

    private final Runnable scrollTask = new Runnable() {
        @Override
        public void run() {
            if (!autoScroll || paused || wrapperAdapter == null || wrapperAdapter.getCount() <= 1) {
                return;
            }
            // Calls the superclass directly because getCurrentItem is a wrapper position and the
            // override would add one more; landing on the extra last page is then turned into page
            // 1 by the idle listener.
            AutoScrollViewPager.super.setCurrentItem(getCurrentItem() + 1, true);
            handler.postDelayed(this, interval);
        }
    };

    public AutoScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        addOnPageChangeListener(new SimpleOnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
                if (state != SCROLL_STATE_IDLE || !isLooping()) {
                    return;
                }
                // Landing on an extra end page jumps, without animation, to the page it copies.
                int count = wrapperAdapter.getCount();
                int current = getCurrentItem();
                // With three real pages the wrapper has five: coming to rest on 0 jumps to 3, and
                // coming to rest on 4 jumps to 1.
                if (current == 0) {
                    AutoScrollViewPager.super.setCurrentItem(count - 2, false);
                } else if (current == count - 1) {
                    AutoScrollViewPager.super.setCurrentItem(1, false);
                }
            }
        });
    }

    private boolean isLooping() {
        return wrapperAdapter != null && wrapperAdapter.getCount() > 1;
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        wrapperAdapter = adapter != null ? new LoopPagerAdapter(adapter) : null;
        super.setAdapter(wrapperAdapter);
        if (isLooping()) {
            // Wrapper page 1 is real page 0, so the pager opens on the first real page and not on
            // the copy in front of it.
            super.setCurrentItem(1, false);
        }
    }

    /** The looping adapter around the one that was set. */
    public LoopPagerAdapter getWrapperAdapter() {
        return wrapperAdapter;
    }

    @Override
    public void setCurrentItem(int item) {
        setCurrentItem(item, true);
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        // Callers give real pages, and adding one skips the extra leading page, for example real 0
        // becomes wrapper 1; there is no shift when not looping or while internalPaging is set.
        super.setCurrentItem(isLooping() && !internalPaging ? item + 1 : item, smoothScroll);
    }

    @Override
    public boolean executeKeyEvent(KeyEvent event) {
        // The previous value is restored in finally rather than cleared, so a nested path such as
        // arrowScroll reached from executeKeyEvent keeps the flag until the outermost call returns
        // or throws.
        boolean was = internalPaging;
        internalPaging = true;
        try {
            return super.executeKeyEvent(event);
        } finally {
            internalPaging = was;
        }
    }

    @Override
    public boolean arrowScroll(int direction) {
        boolean was = internalPaging;
        internalPaging = true;
        try {
            return super.arrowScroll(direction);
        } finally {
            internalPaging = was;
        }
    }

    @Override
    public boolean performAccessibilityAction(int action, Bundle arguments) {
        boolean was = internalPaging;
        internalPaging = true;
        try {
            return super.performAccessibilityAction(action, arguments);
        } finally {
            internalPaging = was;
        }
    }

    public int getRealCurrentItem() {
        int current = getCurrentItem();
        if (!isLooping()) {
            return current;
        }
        int realCount = wrapperAdapter.getCount() - 2;
        // With five wrapper pages realCount is 3: wrapper 1 gives 0, wrapper 0 (copy of the last)
        // gives (−1+3)%3 = 2, and wrapper 4 gives 0; adding realCount keeps the dividend
        // non-negative.
        return (current - 1 + realCount) % realCount;
    }

    public void setOnPageClickListener(OnPageClickListener listener) {
        this.pageClickListener = listener;
    }

    /** Pages on every intervalMillis until stopAutoScroll. */
    public void startAutoScroll(int intervalMillis) {
        interval = intervalMillis;
        autoScroll = true;
        paused = false;
        handler.removeCallbacks(scrollTask);
        // Removing first means a repeated start restarts the wait with the new interval instead of
        // running a second chain.
        handler.postDelayed(scrollTask, interval);
    }

    public void stopAutoScroll() {
        autoScroll = false;
        handler.removeCallbacks(scrollTask);
    }

    public void pauseAutoScroll() {
        paused = true;
        handler.removeCallbacks(scrollTask);
    }

    public void resumeAutoScroll() {
        paused = false;
        // Nothing is posted unless startAutoScroll was called and stopAutoScroll has not been
        // called since.
        if (autoScroll) {
            handler.removeCallbacks(scrollTask);
            handler.postDelayed(scrollTask, interval);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                // No paging on by itself while a finger is on the pager.
                handler.removeCallbacks(scrollTask);
                break;
            case MotionEvent.ACTION_UP:
                // A tap counts as a click only when the finger moved less than the touch slop on
                // both axes, and the position reported is the real page.
                if (pageClickListener != null && wrapperAdapter != null && wrapperAdapter.getCount() > 0
                        && Math.abs(ev.getX() - downX) < touchSlop && Math.abs(ev.getY() - downY) < touchSlop) {
                    pageClickListener.onPageClick(this, getRealCurrentItem());
                }
                // A pause set by the owner survives touches; otherwise the timer restarts from the
                // lift with a full interval.
                if (!paused) {
                    resumeAutoScroll();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                if (!paused) {
                    resumeAutoScroll();
                }
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Drops the queued run on detach; autoScroll and paused are left as they are.
        handler.removeCallbacks(scrollTask);
        super.onDetachedFromWindow();
    }
}
