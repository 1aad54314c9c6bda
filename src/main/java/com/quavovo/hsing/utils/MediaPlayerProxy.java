/*
 * Adapts the platform android.media.MediaPlayer to the ijk player's IMediaPlayer interface, so
 * code written against IMediaPlayer can drive the stock Android player. Most control and query
 * calls forward straight to the one MediaPlayer built in the constructor. Each setOnXListener call
 * stores the ijk-side listener and registers the proxy itself as the matching platform listener.
 * Platform callbacks then reach the stored listener with the proxy, not the MediaPlayer, as the
 * player argument. Values the platform player does not report, such as sample aspect ratio, are
 * returned as fixed constants.
 */
package com.quavovo.hsing.utils;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.TimedText;
import android.net.Uri;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.Map;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkTimedText;
import tv.danmaku.ijk.media.player.MediaInfo;
import tv.danmaku.ijk.media.player.misc.IMediaDataSource;
import tv.danmaku.ijk.media.player.misc.ITrackInfo;

public class MediaPlayerProxy implements IMediaPlayer,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnSeekCompleteListener,
        MediaPlayer.OnVideoSizeChangedListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnInfoListener, MediaPlayer.OnTimedTextListener {

    /**
     * The single platform player behind every call; reset() returns it to the idle state for
     * reuse, while release() frees it so it cannot be used again.
     */
    private MediaPlayer mediaPlayer;

    /**
     * Listeners on the ijk side, null until their setter is called; each platform callback below
     * checks for null before calling its listener.
     */
    private IMediaPlayer.OnPreparedListener onPreparedListener;
    private IMediaPlayer.OnCompletionListener onCompletionListener;
    private IMediaPlayer.OnBufferingUpdateListener onBufferingUpdateListener;
    private IMediaPlayer.OnSeekCompleteListener onSeekCompleteListener;
    private IMediaPlayer.OnVideoSizeChangedListener onVideoSizeChangedListener;
    private IMediaPlayer.OnErrorListener onErrorListener;
    private IMediaPlayer.OnInfoListener onInfoListener;
    private IMediaPlayer.OnTimedTextListener onTimedTextListener;

    public MediaPlayerProxy() {
        mediaPlayer = new MediaPlayer();
    }

    @Override
    public void setDisplay(SurfaceHolder sh) {
        mediaPlayer.setDisplay(sh);
    }

    @Override
    public void setDataSource(Context context, Uri uri) throws IOException {
        mediaPlayer.setDataSource(context, uri);
    }

    @Override
    public void setDataSource(Context context, Uri uri, Map<String, String> headers) throws IOException {
        mediaPlayer.setDataSource(context, uri, headers);
    }

    @Override
    public void setDataSource(FileDescriptor fd) throws IOException {
        mediaPlayer.setDataSource(fd);
    }

    @Override
    public void setDataSource(String path) throws IOException {
        mediaPlayer.setDataSource(path);
    }

    @Override
    public String getDataSource() {
        return null;
    }

    @Override
    public void setDataSource(IMediaDataSource mediaDataSource) {

    }

    @Override
    public void setKeepInBackground(boolean keepInBackground) {

    }

    @Override
    public void prepareAsync() {
        mediaPlayer.prepareAsync();
    }

    @Override
    public void start() {
        mediaPlayer.start();
    }

    @Override
    public void stop() {
        mediaPlayer.stop();
    }

    @Override
    public void pause() {
        mediaPlayer.pause();
    }

    @Override
    public boolean isPlayable() {
        return true;
    }

    @Override
    public int getVideoWidth() {
        return mediaPlayer.getVideoWidth();
    }

    @Override
    public int getVideoHeight() {
        return mediaPlayer.getVideoHeight();
    }

    @Override
    public int getVideoSarNum() {
        // Fixed 1:1 sample aspect ratio, matching the 1 and 1 that onVideoSizeChanged passes, so
        // video width and height are treated as display dimensions.
        return 1;
    }

    @Override
    public int getVideoSarDen() {
        return 1;
    }

    @Override
    public boolean isPlaying() {
        return mediaPlayer.isPlaying();
    }

    @Override
    public void seekTo(long msec) {
        // MediaPlayer.seekTo takes an int, so the long millisecond position is narrowed by the
        // cast; positions up to Integer.MAX_VALUE milliseconds pass through unchanged.
        mediaPlayer.seekTo((int) msec);
    }

    @Override
    public long getCurrentPosition() {
        // The platform returns an int in milliseconds, which widens to the long the interface
        // expects; getDuration below works the same way.
        return mediaPlayer.getCurrentPosition();
    }

    @Override
    public long getDuration() {
        return mediaPlayer.getDuration();
    }

    @Override
    public void release() {
        mediaPlayer.release();
    }

    @Override
    public void reset() {
        mediaPlayer.reset();
    }

    @Override
    public void setWakeMode(Context context, int mode) {
        mediaPlayer.setWakeMode(context, mode);
    }

    @Override
    public void setScreenOnWhilePlaying(boolean screenOn) {
        mediaPlayer.setScreenOnWhilePlaying(screenOn);
    }

    @Override
    public MediaInfo getMediaInfo() {
        return null;
    }

    @Override
    public ITrackInfo[] getTrackInfo() {
        return new ITrackInfo[0];
    }

    @Override
    public void setOnPreparedListener(IMediaPlayer.OnPreparedListener listener) {
        this.onPreparedListener = listener;
        // The proxy, not the caller's listener, is registered with MediaPlayer, so the callback
        // can be translated to the IMediaPlayer form; passing null here leaves the proxy
        // registered and the null check in onPrepared skips the call.
        mediaPlayer.setOnPreparedListener(this);
    }

    @Override
    public void setOnCompletionListener(IMediaPlayer.OnCompletionListener listener) {
        this.onCompletionListener = listener;
        mediaPlayer.setOnCompletionListener(this);
    }

    @Override
    public void setOnBufferingUpdateListener(IMediaPlayer.OnBufferingUpdateListener listener) {
        this.onBufferingUpdateListener = listener;
        mediaPlayer.setOnBufferingUpdateListener(this);
    }

    @Override
    public void setOnSeekCompleteListener(IMediaPlayer.OnSeekCompleteListener listener) {
        this.onSeekCompleteListener = listener;
        mediaPlayer.setOnSeekCompleteListener(this);
    }

    @Override
    public void setOnVideoSizeChangedListener(IMediaPlayer.OnVideoSizeChangedListener listener) {
        this.onVideoSizeChangedListener = listener;
        mediaPlayer.setOnVideoSizeChangedListener(this);
    }

    @Override
    public void setOnErrorListener(IMediaPlayer.OnErrorListener listener) {
        this.onErrorListener = listener;
        mediaPlayer.setOnErrorListener(this);
    }

    @Override
    public void setOnInfoListener(IMediaPlayer.OnInfoListener listener) {
        this.onInfoListener = listener;
        mediaPlayer.setOnInfoListener(this);
    }

    @Override
    public void setOnTimedTextListener(IMediaPlayer.OnTimedTextListener listener) {
        this.onTimedTextListener = listener;
        mediaPlayer.setOnTimedTextListener(this);
    }

    @Override
    public int getAudioSessionId() { return mediaPlayer.getAudioSessionId(); }

    @Override
    public void setAudioStreamType(int streamtype) {
        mediaPlayer.setAudioStreamType(streamtype);
    }

    @Override
    public void setLooping(boolean looping) {
        mediaPlayer.setLooping(looping);
    }

    @Override
    public boolean isLooping() { return mediaPlayer.isLooping(); }

    @Override
    public void setLogEnabled(boolean enable) {

    }

    @Override
    public void setVolume(float left, float right) {
        mediaPlayer.setVolume(left, right);
    }

    @Override
    public void setSurface(Surface surface) {
        mediaPlayer.setSurface(surface);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        if (onPreparedListener != null) {
            // Passes this proxy as the player, so listeners receive an IMediaPlayer and can call
            // back through the same interface.
            onPreparedListener.onPrepared(this);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (onCompletionListener != null) {
            onCompletionListener.onCompletion(this);
        }
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
        if (onBufferingUpdateListener != null) {
            onBufferingUpdateListener.onBufferingUpdate(this, percent);
        }
    }

    @Override
    public void onSeekComplete(MediaPlayer mediaPlayer) {
        if (onSeekCompleteListener != null) {
            onSeekCompleteListener.onSeekComplete(this);
        }
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height) {
        if (onVideoSizeChangedListener != null) {
            // The platform callback carries only width and height, so the sample aspect ratio
            // numerator and denominator are supplied as 1 and 1.
            onVideoSizeChangedListener.onVideoSizeChanged(this, width, height, 1, 1);
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // With no listener this returns false, which MediaPlayer treats as an unhandled error and
        // then calls onCompletion, so the completion listener still fires.
        return onErrorListener != null && onErrorListener.onError(this, what, extra);
    }

    @Override
    public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
        // Returns false when no info listener is set, telling MediaPlayer the event was not
        // handled.
        return onInfoListener != null && onInfoListener.onInfo(this, what, extra);
    }

    @Override
    public void onTimedText(MediaPlayer mediaPlayer, TimedText timedText) {
        // Copies the platform TimedText's bounds and text into an IjkTimedText; a null TimedText
        // is passed on to the listener as null rather than being wrapped.
        IjkTimedText  ijkTimedText = null;
        if (timedText != null) {
            ijkTimedText = new IjkTimedText(timedText.getBounds(), timedText.getText());
        }
        if (onTimedTextListener != null) {
            onTimedTextListener.onTimedText(this, ijkTimedText);
        }
    }
}
