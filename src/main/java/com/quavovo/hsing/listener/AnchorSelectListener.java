package com.quavovo.hsing.listener;

/**
 * Click on an entry of an anchor, room user or exchange list.
 */
public interface AnchorSelectListener {
    /**
     * @param viewId   id of the view clicked
     * @param position position of the entry
     * @param data     what the entry stands for, or a mode
     */
    void onAnchorSelect(int viewId, int position, Object data);
}
