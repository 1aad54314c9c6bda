package com.quavovo.hsing.listener;

/**
 * Follows the live show layout: when a show starts and when it is over.
 */
public interface OnFinishShowListener {
    void onShowStart(boolean live);

    void onFinishShow();
}
