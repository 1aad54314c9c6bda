/*
 * Stand-in for the TuSdk video-effects SDK: base of an effect placed on the video timeline. The
 * effects here have no time range: each covers the whole video.
 */
package org.lasque.tusdk.video.editor;

public abstract class TuSDKMediaEffectData {

    private boolean applied;

    /** Whether the effect has what it needs to be applied. */
    public abstract boolean isVaild();

    public TuSDKTimeRange getAtTimeRange() {
        return null;
    }

    public boolean isApplied() {
        return applied;
    }

    public void setIsApplied(boolean applied) {
        this.applied = applied;
    }
}
