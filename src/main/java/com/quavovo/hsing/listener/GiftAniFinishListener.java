package com.quavovo.hsing.listener;

/**
 * Told by a gift animation player when the animation it shows is over.
 */
public interface GiftAniFinishListener {
    void onAnimationDone();
}
