package com.quavovo.hsing.listener;

/**
 * Lets a popup hand a value it edits back to its activity.
 */
public interface ActivityCallback {
    void onValueChanged(int value);
}
