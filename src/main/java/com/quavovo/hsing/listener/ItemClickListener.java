package com.quavovo.hsing.listener;

/**
 * Click on a row of a list, or on a view inside it.
 */
public interface ItemClickListener {
    void onItemClick(int viewId, int position);
}
