package com.quavovo.hsing.listener;

/**
 * Told which tab of a scrolling tab bar is selected.
 */
public interface OnTapSelectListener {
    void onTapSelected(int index);
}
