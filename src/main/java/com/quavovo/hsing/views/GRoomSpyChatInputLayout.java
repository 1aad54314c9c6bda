package com.quavovo.hsing.views;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The game room bar during "who is the spy": sharing is offered only while no round runs, and the
 * talk button only on the player's speaking turn.
 */
public class GRoomSpyChatInputLayout extends GRoomChatInputLayout {

    public GRoomSpyChatInputLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setEnableShare(boolean enable) {
        shareButton.setVisibility(enable ? VISIBLE : GONE);
    }

    public void setTalkEnable(boolean enable) {
        talkButton.setEnabled(enable);
    }
}
