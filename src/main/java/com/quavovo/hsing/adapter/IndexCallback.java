/*
 * Callback that reports a changed integer index to its implementer.
 */
package com.quavovo.hsing.adapter;

public interface IndexCallback {
    void onIndexChanged(int index);
}
