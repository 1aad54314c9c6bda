package com.quavovo.hsing.listener;

/**
 * Long press on a row of a list, or on a view inside it.
 */
public interface ItemLongClickListener {
    void onItemLongClick(int viewId, int position);
}
