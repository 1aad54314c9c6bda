/*
 * Callback receiving chat text, a chat notice, or an integer chat code.
 */
package com.quavovo.hsing.event;

public interface ChatCallback {
    void onChatText(String type);

    void onChatNotice(String type);

    void onChatCode(int type);
}
