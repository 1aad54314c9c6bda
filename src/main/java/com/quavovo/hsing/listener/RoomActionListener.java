package com.quavovo.hsing.listener;

/**
 * Gets the text entered in the K room guest input dialog.
 */
public interface RoomActionListener {
    void onPasswordEntered(String text);
}
