package com.quavovo.hsing.listener;

/**
 * Long press on a row of a list, or on a view inside it.
 */
public interface ItemLongClickListener {
    /**
     * @param viewId   id of the view pressed
     * @param position position of the row
     */
    void onItemLongClick(int viewId, int position);
}
