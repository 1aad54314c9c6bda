/*
 * Callbacks MvPlayer implements for video progress and the end of video.
 */
package app.mv.playback;

public interface VideoPlaybackListener {
    void onVideoProgress(float progress);
    void onVideoFinished();
}
