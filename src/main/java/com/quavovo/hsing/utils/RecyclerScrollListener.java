/*
 * Forwards RecyclerView scroll callbacks to an optional listener. With no listener, it pauses
 * ImageLoader while the list moves and resumes it when the state returns to 0, which is idle. A
 * listener receives both callbacks, and the early return lets it fully replace the pause and
 * resume behaviour.
 */
package com.quavovo.hsing.utils;

import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.ImageLoader;

public class RecyclerScrollListener extends RecyclerView.OnScrollListener {
    /** Given the scroll callbacks in place of the default image pause/resume. */
    public interface OnScrollStateListener {
        void onScrollStateChanged(RecyclerView recyclerView, int newState);

        void onScrolled(RecyclerView recyclerView, int dx, int dy);
    }

    private OnScrollStateListener listener;

    public RecyclerScrollListener() {
    }

    public RecyclerScrollListener(OnScrollStateListener listener) {
        this.listener = listener;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        if (listener != null) {
            listener.onScrolled(recyclerView, dx, dy);
        }
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);
        if (listener != null) {
            listener.onScrollStateChanged(recyclerView, newState);
            return;
        }
        // Any non-zero state pauses loading; RecyclerView uses 1 for dragging and 2 for settling.
        if (newState != 0) {
            ImageLoader.getInstance().pause();
        } else {
            ImageLoader.getInstance().resume();
        }
    }
}
