/*
 * A one-method callback for the end of playback, which AudioEngine hands to SoftMp3Decoder.
 */
package app.audio;

public interface PlaybackListener {
    void onPlaybackFinished();
}
