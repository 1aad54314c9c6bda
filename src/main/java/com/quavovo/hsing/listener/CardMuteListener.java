package com.quavovo.hsing.listener;

import com.quavovo.hsing.model.KRoomUserInfo;

/**
 * Click on a K room control about a user (card buttons, seats, menus); user is null when the
 * control is about no one.
 */
public interface CardMuteListener {
    void onAction(int viewId, KRoomUserInfo user);
}
