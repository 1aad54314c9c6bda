/*
 * Pull-to-refresh container that stops claiming a gesture once it turns mostly sideways, so
 * horizontally scrolling children keep it. Each ACTION_DOWN records the start point and clears the
 * sideways flag. Each ACTION_MOVE compares the travel from that point against the touch slop, and
 * moves that stay vertical are left to the normal refresh handling.
 */
package com.quavovo.hsing.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.cwj.hsing.R;

public class HSingSwipeRefreshLayout extends SwipeRefreshLayout {

    private int activePointerId;
    private float lastX;
    private float lastY;
    private int touchSlop;
    private boolean horizontalDrag;

    public HSingSwipeRefreshLayout(Context context) {
        super(context);
        // The two-argument constructor does not call this; inflated instances get it from
        // onFinishInflate instead.
        initRefresh();
    }

    public HSingSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void initRefresh() {
        ViewConfiguration viewConfiguration = ViewConfiguration.get(getContext());
        touchSlop = viewConfiguration.getScaledTouchSlop();
        // The spinner travels from 0 to 100 px below the top.
        setProgressViewOffset(false, 0, 100);
        setColorSchemeResources(R.color.orange);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initRefresh();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        final int action = ev.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                activePointerId = ev.getPointerId(0);
                final int downIndex = ev.findPointerIndex(activePointerId);
                lastX = ev.getX(downIndex);
                lastY = ev.getY(downIndex);
                horizontalDrag = false;
                break;
            case MotionEvent.ACTION_UP:
                break;
            case MotionEvent.ACTION_MOVE:
                // Once the gesture is flagged as sideways, none of its later moves are
                // intercepted, so a late vertical turn cannot start a refresh.
                if (horizontalDrag) {
                    return false;
                }
                final int moveIndex = ev.findPointerIndex(activePointerId);
                // findPointerIndex returns -1 when the tracked pointer is missing from this event;
                // the move is then left to super.
                if (moveIndex != -1) {
                    final float moveX = ev.getX(moveIndex);
                    final float moveY = ev.getY(moveIndex);
                    // Example: with a slop of 16, dx 20 and dy 5 count as sideways, while dx 20
                    // and dy 30 fall through to super's vertical handling.
                    int disX = (int) Math.abs(lastX - moveX);
                    int disY = (int) Math.abs(lastY - moveY);
                    if (disX > touchSlop && disX > disY) {
                        horizontalDrag = true;
                        return false;
                    }
                }
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }
}
