package com.quavovo.hsing.listener;

/**
 * Asked for the next page of a list that has several kinds of rows.
 */
public interface OnLoadMoreListener {
    /**
     * @param type which list or row kind needs more
     */
    void onLoadMore(int type);
}
