/*
 * Callback receiving two booleans at once: a flag and a netInvalid value.
 */
package com.quavovo.hsing.event;

public interface StateCallback {
    void onState(boolean flag, boolean netInvalid);
}
