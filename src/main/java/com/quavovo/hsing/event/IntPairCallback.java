/*
 * Callback that receives two integers, a type and a status, together.
 */
package com.quavovo.hsing.event;

public interface IntPairCallback {
    void onIntPair(int type, int status);
}
