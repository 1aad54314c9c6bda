package com.quavovo.hsing.listener;

import com.quavovo.hsing.model.GRoomUserInfo;

/**
 * Click on a button of a game room user card.
 */
public interface CardClickListener {
    void onCardClick(int viewId, GRoomUserInfo user);
}
