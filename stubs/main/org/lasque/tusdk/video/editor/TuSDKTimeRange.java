/*
 * Stand-in for the TuSdk video-effects SDK: a span of the video timeline in microseconds, start
 * included and end excluded.
 */
package org.lasque.tusdk.video.editor;

public class TuSDKTimeRange {

    private final long startTimeUS;
    private final long endTimeUS;

    public TuSDKTimeRange(long startTimeUS, long endTimeUS) {
        this.startTimeUS = startTimeUS;
        this.endTimeUS = endTimeUS;
    }

    public long getStartTimeUS() {
        return startTimeUS;
    }

    public long getEndTimeUS() {
        return endTimeUS;
    }
}
