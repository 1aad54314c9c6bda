/*
 * Stand-in for the TuSdk video-effects SDK: a span of the video timeline in microseconds, start
 * included and end excluded.
 */
package org.lasque.tusdk.video.editor;

public class TuSDKTimeRange {

    private long startTimeUS;
    private long endTimeUS;

    public long getStartTimeUS() {
        return startTimeUS;
    }

    public long getEndTimeUS() {
        return endTimeUS;
    }
}
