package com.quavovo.hsing.listener;

/**
 * Click on a row of a list, or on a view inside it.
 */
public interface ItemClickListener {
    /**
     * @param viewId   id of the view clicked
     * @param position position of the row
     */
    void onItemClick(int viewId, int position);
}
