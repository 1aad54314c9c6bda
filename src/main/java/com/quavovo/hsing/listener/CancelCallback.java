package com.quavovo.hsing.listener;

/**
 * Told when the user cancels (a skip, a picker, a repeated send).
 */
public interface CancelCallback {
    void onCancel();
}
