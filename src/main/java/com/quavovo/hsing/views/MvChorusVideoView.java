/*
 * Plays a local video file, muted, into a child TextureView, and can shrink or expand the whole
 * layout with centred scale animations. onAttachedToWindow finds the child, builds the animations
 * and creates the MediaPlayer, and onDetachedFromWindow releases it. Playback needs both a
 * Surface, supplied by onSurfaceTextureAvailable, and an existing file at playPath. When the
 * player is not yet prepared, startPlayback prepares it asynchronously and onPrepared starts it;
 * otherwise it starts directly. The prepared flag is cleared on completion, stop and release, so
 * the next start prepares again.
 */
package com.quavovo.hsing.views;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.RelativeLayout;

import com.cwj.hsing.R;
import com.quavovo.hsing.utils.ScreenUtils;

import java.io.File;
import java.io.IOException;

public class MvChorusVideoView extends RelativeLayout implements TextureView.SurfaceTextureListener,
                                                                    MediaPlayer.OnCompletionListener,
                                                                    MediaPlayer.OnPreparedListener {
    private TextureView textureView;
    private MediaPlayer mediaPlayer;
    private Surface surface;
    private boolean prepared;

    private ScaleAnimation shrinkAnimation;
    private ScaleAnimation expandAnimation;
    /**
     * This is the ratio of 56 dp to a quarter of the screen width. For example, 168 px against a
     * 270 px quarter gives a scale of about 0.62.
     */
    private float shrinkScale = ScreenUtils.dipToPx(56) / ((float)ScreenUtils.getScreenWidth() / 4);
    private String playPath;

    public MvChorusVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void setupViews() {
        textureView = (TextureView) findViewById(R.id.texture_view);
        textureView.setSurfaceTextureListener(this);
        // Both animations pivot on the view's centre and last 500 ms; fillAfter keeps the final
        // scale applied once they end.
        shrinkAnimation = new ScaleAnimation(1f, shrinkScale, 1f, shrinkScale, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        shrinkAnimation.setDuration(500);
        shrinkAnimation.setFillAfter(true);
        expandAnimation = new ScaleAnimation(shrinkScale, 1f, shrinkScale, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        expandAnimation.setDuration(500);
        expandAnimation.setFillAfter(true);
        initPlayer();
    }

    private void initPlayer () {
        // releasePlayer sets the player to null on detach, so the next attach creates a new one
        // here.
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnPreparedListener(this);
        }
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        prepared = false;
        clearAnimation();
    }

    public void pausePlayback() {
        if (mediaPlayer != null) {
            mediaPlayer.pause();
        }
    }

    public void startPlayback() {
        showTextureView();
        // Before the texture is ready this returns early; onSurfaceTextureAvailable calls
        // startPlayback again once a Surface exists.
        if (surface == null) {
            return;
        }
        if (!prepared) {
            if (playPath == null) {
                return;
            }
            File file = new File(playPath);
            if (!file.exists()) {
                return;
            }
            try {
                mediaPlayer.setSurface(surface);
                mediaPlayer.reset();
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mediaPlayer.setDataSource(file.getPath());
                // Preparation finishes in onPrepared, which starts playback. If setDataSource
                // throws an IOException, prepared stays false and nothing plays.
                mediaPlayer.prepareAsync();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        } else {
            mediaPlayer.setSurface(surface);
            // Both channels are set to volume 0, so the video always plays silently.
            mediaPlayer.setVolume(0, 0);
            mediaPlayer.start();
        }
    }

    public void showTextureView() {
        if (textureView != null) {
            textureView.setVisibility(VISIBLE);
        }
    }

    public void stopPlayback() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            // A stopped MediaPlayer must be prepared again before it can start, so clearing the
            // flag sends the next startPlayback through reset and setDataSource.
            prepared = false;
        }
    }

    public void playShrinkAnimation() {
        startAnimation(shrinkAnimation);
    }

    public void playExpandAnimation() {
        startAnimation(expandAnimation);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        setupViews();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // After completion, the next startPlayback prepares the file again and plays it from the
        // beginning.
        prepared = false;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        releasePlayer();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mediaPlayer.setVolume(0, 0);
        mediaPlayer.start();
        prepared = true;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // The previous Surface wrapper is released before the new texture is wrapped, so only one
        // Surface is held at a time.
        if (this.surface != null) {
            this.surface.release();
        }
        this.surface = new Surface(surface);
        startPlayback();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        if (mediaPlayer != null) {
            // Detaches the player from the dying texture. Returning true means the TextureView
            // releases the SurfaceTexture itself.
            mediaPlayer.setSurface(null);
        }
        if (this.surface != null) {
            this.surface.release();
            this.surface = null;
        }
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    public void setPlayPath(String playPath) {
        this.playPath = playPath;
    }
}
