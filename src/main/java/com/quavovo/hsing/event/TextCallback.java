/*
 * Callback with a single method that receives one string value.
 */
package com.quavovo.hsing.event;

public interface TextCallback {
    void onText(String type);
}
