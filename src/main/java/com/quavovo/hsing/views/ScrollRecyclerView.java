/*
 * Lets a RecyclerView inside a ScrollView take the scroll once its top reaches a set screen
 * height, and hands the scroll back to the ScrollView when the user drags down at the list's top.
 * Both touch handlers compare the list's on-screen top with maxListTop and toggle the parent's
 * requestDisallowInterceptTouchEvent, while lastTouchY carries the previous raw Y between events
 * of a gesture.
 */
package com.quavovo.hsing.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class ScrollRecyclerView extends RecyclerView {

    /**
     * Must be set, through the constructor or setScrollView, before touches arrive, since
     * requestParentDisallow calls it directly.
     */
    private ScrollView parentScrollView;

    private int maxListTop;
    private int lastTouchY;

    public ScrollRecyclerView(Context context, ScrollView scrollView) {
        super(context);
        this.parentScrollView = scrollView;
    }

    public ScrollRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void requestParentDisallow(boolean disallow) {
        parentScrollView.requestDisallowInterceptTouchEvent(disallow);
    }

    /**
     * A non-linear layout manager reports 0; a NO_POSITION (-1) result from the linear one counts
     * as not at top.
     */
    private int getFirstVisiblePosition() {
        int firstVisibleItemPosition = 0;
        LayoutManager lm = this.getLayoutManager();
        if(lm instanceof LinearLayoutManager) {
            firstVisibleItemPosition = ((LinearLayoutManager) lm).findFirstCompletelyVisibleItemPosition();
        }
        return firstVisibleItemPosition;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                int[] location = new int[2];
                getLocationOnScreen(location);
                // With maxListTop 200, a list whose top is at y 150 keeps the gesture from the
                // down event on.
                if (location[1] <= maxListTop) {
                    requestParentDisallow(true);
                }
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int rawY = (int) ev.getRawY();
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastTouchY = rawY;
                break;
            case MotionEvent.ACTION_CANCEL:
                lastTouchY = 0;
                break;
            case MotionEvent.ACTION_UP:
                lastTouchY = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                int[] location = new int[2];
                getLocationOnScreen(location);
                if (location[1] <= maxListTop) {
                    // 0 means there is no earlier point in this gesture.
                    if (lastTouchY != 0) {
                        // A negative difference means the finger moved down; at the first item the
                        // parent may take over again.
                        if (lastTouchY - rawY < 0) {
                            int firstVisibleItem = getFirstVisiblePosition();
                            if (firstVisibleItem == 0) {
                                requestParentDisallow(false);
                            }
                        }
                    }
                }
                lastTouchY = rawY;
                break;
        }
        return super.onTouchEvent(ev);
    }

    /**
     * Screen Y in pixels, compared against getLocationOnScreen; defaults to 0.
     */
    public void setListViewMaxTop(int dimen) {
        maxListTop = dimen;
    }

    public void setScrollView(ScrollView scrollView) {
        parentScrollView = scrollView;
    }
}
