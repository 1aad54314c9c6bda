/*
 * Callback receiving a hasNet flag, a long seconds value and an integer phase.
 */
package com.quavovo.hsing.event;

public interface TimerCallback {
    void onTimerTick(boolean hasNet, long plainSeconds, int gamePhase);
}
