/*
 * Wraps an ijk media player and a SurfaceView so a stream URI can be prepared asynchronously and
 * shown inside this layout. Each setVideoURI frees any earlier player and makes a fresh one.
 * prepared turns true in the player's prepared callback, and startWhenPrepared records a start
 * request: a start made before preparation is deferred, and a pause, stop or error cancels it. The
 * surface holder comes through the SurfaceHolder callbacks and is attached to the current player,
 * whichever of the two exists first. Volume and mute live in fields and are reapplied to each new
 * player.
 */
package com.quavovo.hsing.ijk;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import java.io.IOException;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * Plays a video stream (for example a room's live video) on a surface inside this view. The
 * player is made when a URI is set and started once it is prepared and start() was asked for.
 */
public class IjkVideoView extends FrameLayout implements SurfaceHolder.Callback {

    public static final int RENDER_NONE = 0;

    private SurfaceView renderView;
    private SurfaceHolder surfaceHolder;
    private IMediaPlayer player;
    private Uri uri;
    /**
     * True only from the current player's onPrepared until the next release. start, pause and
     * isPlaying touch the player only while it is set.
     */
    private boolean prepared;
    /**
     * Survives release(false), so a replaced or suspended player still starts after preparing.
     * release(true), pause, stop and errors clear it.
     */
    private boolean startWhenPrepared;
    private float volume = 1f;
    private boolean muted;
    private IMediaPlayer.OnPreparedListener preparedListener;
    private IMediaPlayer.OnErrorListener errorListener;

    public IjkVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** RENDER_NONE removes the surface; the other kinds draw on a surface view. */
    public void setRender(int render) {
        // Only RENDER_NONE is tested; any other value creates the surface view.
        if (render == RENDER_NONE) {
            clearRender();
            return;
        }
        // The surface view is made once; later calls with another render kind reuse it.
        if (renderView == null) {
            renderView = new SurfaceView(getContext());
            renderView.getHolder().addCallback(this);
            addView(renderView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        }
    }

    public void clearRender() {
        if (renderView != null) {
            renderView.getHolder().removeCallback(this);
            removeView(renderView);
            renderView = null;
        }
        // Dropped so that a player opened later is not handed a surface that was removed.
        surfaceHolder = null;
        if (player != null) {
            player.setDisplay(null);
        }
    }

    public void setVideoURI(Uri uri) {
        this.uri = uri;
        openVideo();
    }

    private void openVideo() {
        if (uri == null) {
            return;
        }
        // Frees the earlier player but keeps startWhenPrepared, so switching the URI after start()
        // plays the new stream once it is ready.
        release(false);
        prepared = false;
        IjkMediaPlayer mediaPlayer = new IjkMediaPlayer();
        mediaPlayer.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(IMediaPlayer mp) {
                prepared = true;
                if (preparedListener != null) {
                    preparedListener.onPrepared(mp);
                }
                if (startWhenPrepared) {
                    mp.start();
                }
            }
        });
        mediaPlayer.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(IMediaPlayer mp, int what, int extra) {
                // An error cancels the pending start. The result is true only when the outer
                // listener exists and handles the error.
                startWhenPrepared = false;
                return errorListener != null && errorListener.onError(mp, what, extra);
            }
        });
        player = mediaPlayer;
        // Each new player takes the stored volume and mute state before its source is set.
        applyVolume();
        // If the surface exists it is attached now; otherwise surfaceCreated attaches it later.
        if (surfaceHolder != null) {
            player.setDisplay(surfaceHolder);
        }
        try {
            player.setDataSource(getContext(), uri);
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException e) {
            e.printStackTrace();
            if (errorListener != null) {
                // 1 is MediaPlayer.MEDIA_ERROR_UNKNOWN.
                errorListener.onError(player, 1, 0);
            }
        }
    }

    public void setOnPreparedListener(IMediaPlayer.OnPreparedListener listener) {
        this.preparedListener = listener;
    }

    public void setOnErrorListener(IMediaPlayer.OnErrorListener listener) {
        this.errorListener = listener;
    }

    public void start() {
        // Set before the check so that a player still preparing starts itself in onPrepared.
        startWhenPrepared = true;
        if (player != null && prepared) {
            player.start();
        }
    }

    public boolean isPlaying() {
        return player != null && prepared && player.isPlaying();
    }

    public void pausePlayback() {
        startWhenPrepared = false;
        if (player != null && prepared && player.isPlaying()) {
            player.pause();
        }
    }

    public void stopPlayback() {
        startWhenPrepared = false;
        if (player != null) {
            player.stop();
        }
        // The stop is followed by release(true), so a later prepare does not resume playback.
        release(true);
    }

    /** Frees the player; with clearTargetState a later prepare does not start playing. */
    public void release(boolean clearTargetState) {
        if (player != null) {
            // reset comes before release, so the player is freed from an idle state.
            player.reset();
            player.release();
            player = null;
        }
        prepared = false;
        if (clearTargetState) {
            startWhenPrepared = false;
        }
    }

    /** Lets go of the player but keeps the URI and whether to play. */
    public void suspend() {
        release(false);
    }

    /** Nothing plays on once the view is gone: the player is freed. */
    public void stopBackgroundPlay() {
        release(true);
    }

    public void setVolume(float volume) {
        this.volume = volume;
        applyVolume();
    }

    public void setMute(boolean mute) {
        this.muted = mute;
        applyVolume();
    }

    private void applyVolume() {
        if (player != null) {
            // Mute wins over the stored volume, which is kept. For example, muted with volume 0.5
            // sends 0,0, and unmuting sends 0.5,0.5 again.
            float v = muted ? 0f : volume;
            player.setVolume(v, v);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Kept so a player opened after the surface exists is attached in openVideo.
        surfaceHolder = holder;
        if (player != null) {
            player.setDisplay(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The player is detached so it stops drawing to a surface that is gone.
        surfaceHolder = null;
        if (player != null) {
            player.setDisplay(null);
        }
    }
}
