/*
 * Container that lets a TouchWatcher decide, at the start of each gesture, whether to take touches
 * that land above a watched view sitting at the bottom. It never intercepts unless a watcher is
 * set and the watch view is visible.
 */
package com.quavovo.hsing.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

public class InterceptRelativeLayout extends RelativeLayout {
    private TouchWatcher watcher;
    private View watchView;

    public InterceptRelativeLayout(Context context) {
        super(context);
    }

    public InterceptRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InterceptRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        final int action = ev.getAction();
        boolean result = false;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                if (watcher != null && watchView != null && watchView.getVisibility() == VISIBLE) {
                    // This is the top edge of the watched view, assuming it is at the bottom, e.g.
                    // a 1000 px layout with a 200 px watchView gives 800.
                    final int height = getHeight() - watchView.getHeight();
                    final float y = ev.getY();
                    // A touch at y 700 is above that line, so the watcher decides; one at y 850
                    // lies inside the strip and default handling applies.
                    if ((height - y) > 0) {
                        result = watcher.shouldIntercept();
                    } else {
                        result = super.onInterceptTouchEvent(ev);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            // Only the down event can lead to interception; moves, ups and all other actions
            // return false.
            default:
                result = false;
                break;
        }
        return result;
    }

    public void setWatchView(View watchView) {
        this.watchView = watchView;
    }

    public void setWatcher(TouchWatcher watcher) {
        this.watcher = watcher;
    }

    /**
     * Asked once per ACTION_DOWN above the watched view; returning true hands that gesture to this
     * layout.
     */
    public  interface TouchWatcher {
        boolean shouldIntercept();
    }
}
