/*
 * Stand-in for the TuSdk video-effects SDK: base of an effect placed on the video timeline. Without
 * a time range the effect covers the whole video.
 */
package org.lasque.tusdk.video.editor;

public abstract class TuSDKMediaEffectData {

    private TuSDKTimeRange atTimeRange;
    private boolean applied;

    /** Whether the effect has what it needs to be applied. */
    public abstract boolean isVaild();

    public TuSDKTimeRange getAtTimeRange() {
        return atTimeRange;
    }

    public void setAtTimeRange(TuSDKTimeRange atTimeRange) {
        this.atTimeRange = atTimeRange;
    }

    public boolean isApplied() {
        return applied;
    }

    public void setIsApplied(boolean applied) {
        this.applied = applied;
    }
}
