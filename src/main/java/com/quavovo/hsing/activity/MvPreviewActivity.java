/*
 * Plays back a recorded MV file from the temp directory in a square TextureView, with a lyric
 * overlay and a seek bar. onCreate reads the song and builds the views and MediaPlayer. Once the
 * texture's surface is available, the file is attached and prepared asynchronously, and onPrepared
 * starts playback and a background thread. Every 50 ms that thread posts progressUpdater to the UI
 * thread, which moves the lyric line, time labels and seek bar to the player position. The seeking
 * flag stops bar updates during a drag, and seekTo is applied on release. onStop pauses playback
 * and onStart resumes it, and the publish button sends the song to UploadMVFileActivity.
 */
package com.quavovo.hsing.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.event.EventBus.EventSubscriber;
import com.quavovo.hsing.model.MySong;
import com.quavovo.hsing.ui.recorded.UploadMVFileActivity;
import com.quavovo.hsing.utils.BitmapUtils;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.ScreenUtils;
import com.quavovo.hsing.utils.ApiConfig;
import com.quavovo.hsing.utils.StringUtils;
import com.quavovo.hsing.utils.ToolbarHelper;
import com.quavovo.hsing.views.LyricView;
import com.quavovo.hsing.views.LyricView2;
import com.quavovo.hsing.views.MvControlLayout;
import com.quavovo.hsing.views.ToastUtils;

import java.io.File;
import java.io.IOException;

public class MvPreviewActivity extends BasicActivity implements View.OnClickListener, TextureView.SurfaceTextureListener, Handler.Callback, MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, EventSubscriber, SeekBar.OnSeekBarChangeListener {
    private RelativeLayout rootLayout;
    private Bitmap background;
    private RelativeLayout topLayout;
    private TextureView textureView;
    private MediaPlayer mediaPlayer;
    private Surface surface;
    private MySong song;
    private LyricView lyricView;
    private LyricView2 lyricDrawer;
    private MvControlLayout controlLayout;
    private TextView publishView;
    /**
     * Set as soon as prepareAsync is issued, not when preparation ends; it decides whether a new
     * surface loads the file or only reattaches and resumes, and whether onStart restarts progress
     * updates.
     */
    private boolean prepared;
    /**
     * Last position the user dragged to, applied by seekTo only when the drag ends.
     */
    private int seekPosition;
    /**
     * True while the user holds the seek bar, so progressUpdater does not overwrite the drag.
     */
    private boolean seeking;
    /**
     * Loop flag shared by the UI thread, which clears it, and the progress thread, which checks
     * it.
     */
    private boolean progressRunning;
    private Thread progressThread;
    /**
     * True when onStop paused a playing MV, so onStart resumes it.
     */
    private boolean pausedOnStop;

    private void readIntentExtras() {
        song = (MySong) getIntent().getSerializableExtra("extra_song");
    }

    private void initBackground() {
        rootLayout = (RelativeLayout) findViewById(R.id.total_rl);
        background = BitmapUtils.decodeSampledBitmap(getResources(), R.drawable.bg_record, null);
        rootLayout.setBackgroundDrawable(new BitmapDrawable(getResources(), background));
    }

    private void initMediaPlayer() {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnPreparedListener(this);
        }
    }

    private void initTitleBar() {
        if (song != null) {
            ToolbarHelper.setTitleWithNavIconAndStyle(getToolbar(), this, song.SongName, getResources().getDrawable(R.drawable.selector_back_btn_write), backListener, R.style.WhiteTitleStyle);
        } else {
            ToolbarHelper.setTitleWithNavIconAndStyle(getToolbar(), this, "", getResources().getDrawable(R.drawable.selector_back_btn_write), backListener, R.style.WhiteTitleStyle);
        }
        getToolbar().setBackgroundColor(0xffffff);
        hideToolbarLine();
    }

    private void initPlayerViews() {
        topLayout = (RelativeLayout) findViewById(R.id.top_layout);
        RelativeLayout.LayoutParams topParams = (RelativeLayout.LayoutParams) topLayout.getLayoutParams();
        // Height is set to the screen width, making the video area square.
        topParams.height = ScreenUtils.getScreenWidth();
        topLayout.requestLayout();

        textureView = (TextureView) findViewById(R.id.texture_view);
        textureView.setSurfaceTextureListener(this);

        lyricView = (LyricView) findViewById(R.id.lyric_view);
        lyricView.setShowLines(0);
        lyricDrawer = lyricView.getDrawer();
        // Needs song to be non-null, so readIntentExtras must run before initView; lyrics come
        // from a per-recording path built from the temp directory and song.timeSpan.
        lyricDrawer.loadLyricsByName(song.getSongID(), false, LyricView2.SMALL_TEXT_SIZE, ApiConfig.tempDir + "/" + song.timeSpan, 0);

        controlLayout = (MvControlLayout) findViewById(R.id.mv_control_total_layout);
        RelativeLayout.LayoutParams controlParams = (RelativeLayout.LayoutParams) controlLayout.getLayoutParams();
        controlParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        controlLayout.requestLayout();
        // This activity receives the seek bar callbacks that drive seeking and seekPosition.
        controlLayout.setSeekLinstener(this);

        publishView = (TextView) findViewById(R.id.mv_preview_publish_tv);
        publishView.setText(ResourceManager.getInstance().getString(R.string.present));
        publishView.setOnClickListener(this);
    }

    private void initView() {
        initBackground();
        initTitleBar();
        initPlayerViews();
        initMediaPlayer();
    }

    public void startProgressUpdates() {
        controlLayout.setPlayState(false);
        // Any previous updater thread is stopped first, so a repeat call replaces it rather than
        // adding another one.
        stopProgressUpdates();
        // Posts a lyric/progress refresh to the UI thread every 50 ms
        progressThread = new Thread(new Runnable() {
            @Override
            public void run() {
                progressRunning = true;
                while (progressRunning) {
                    // The loop ends either on this check or on an interrupt during sleep, where
                    // the flag is cleared and the interrupt status restored.
                    if (Thread.currentThread().isInterrupted()) {
                        break;
                    }
                    try {
                        if (lyricView != null) {
                            // Only posts the update; the views are touched by progressUpdater on
                            // the UI thread.
                            lyricView.post(progressUpdater);
                        }
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        progressRunning = false;
                        Thread.currentThread().interrupt();
                    }

                }
            }
        });
        progressThread.start();
    }

    public void stopProgressUpdates() {
        progressRunning = false;
        if (progressThread != null) {
            progressThread.interrupt();
        }
    }

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (lyricView != null && mediaPlayer != null) {
                // The lyric line follows playback shifted by song.mvOffset; for example, at
                // position 12000 with an offset of 300, the line for 12300 is shown.
                lyricDrawer.updateCurrentLine((mediaPlayer.getCurrentPosition() + song.mvOffset));
                lyricView.invalidate();
                if (controlLayout != null) {
                    controlLayout.setInTime(StringUtils.formatDuration(mediaPlayer.getCurrentPosition()));
                    controlLayout.setAllTime(StringUtils.formatDuration(mediaPlayer.getDuration()));
                }
                // Skipped while seeking so the bar stays where the user's finger is.
                if (!seeking) {
                    controlLayout.setSeekProgress(mediaPlayer.getCurrentPosition());
                    controlLayout.setMaxProgress(mediaPlayer.getDuration());
                }
            }
        }
    };

    @Override
    public boolean handleMessage(Message msg) {
        // Handles only what == 1, with a formatted time in obj and a progress value in arg1;
        // returning false leaves the message unconsumed.
        if (msg.what == 1) {
            String time = (String) msg.obj;
            controlLayout.setInTime(time);
            controlLayout.setSeekProgress(msg.arg1);
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.mv_preview_publish_tv) {
            // Publishing needs songTime above 10000; shorter recordings only get the tip toast.
            if (song.songTime > 10000) {
                Intent intent = new Intent(this, UploadMVFileActivity.class);
                if (song != null) {
                    intent.putExtra("song", song);
                }
                startActivity(intent);
            } else {
                ToastUtils.showTextRes(HSingApplication.getInstance(), R.string.share_works_of_10_second_tip);
            }
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        prepared = false;
        controlLayout.setPlayState(true);
        // After completion the player is not playing, so start() plays the MV again from the
        // beginning and the preview loops.
        if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
            prepared = true;
            mediaPlayer.start();
            controlLayout.setPlayState(false);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mv_preview);
        // -35: MV play/pause state event
        EventBus.getInstance().register(this, new int[]{-35});
        // Extras are read before initView, because initPlayerViews dereferences song.
        readIntentExtras();
        initView();
        Handler handler = new Handler(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The texture listener is cleared first, so no surface callback reaches the player after
        // it is released below.
        textureView.setSurfaceTextureListener(null);
        // Updates are stopped before the player is released and nulled, and progressUpdater's null
        // check then skips any post still queued.
        stopProgressUpdates();
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (surface != null) {
            surface.release();
        }
        if (lyricView != null) {
            lyricView.resetLyrics();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        startProgressUpdates();
        mediaPlayer.start();
        mp.start();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags are recorded; the bar moves set by progressUpdater come through with
        // fromUser false.
        if (fromUser) {
            seekPosition = progress;
            controlLayout.setSeekProgress(progress);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Restarts the updater that onStop stopped, but only once the file has been handed to the
        // player.
        if (prepared) {
            startProgressUpdates();
        }
        // Resumes only playback that onStop itself paused, so an MV the user paused stays paused.
        if (pausedOnStop && mediaPlayer != null) {
            pausedOnStop = false;
            mediaPlayer.start();
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        seeking = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopProgressUpdates();
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            pausedOnStop = true;
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (mediaPlayer != null) {
            // The seek is applied only on release, then seeking is cleared so progressUpdater
            // moves the bar again.
            mediaPlayer.seekTo(seekPosition);
        }
        seeking = false;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        // This callback can run again when the view gets a new texture, so the previous Surface is
        // released before wrapping the new one.
        if (surface != null) {
            surface.release();
        }
        surface = new Surface(surfaceTexture);
        if (!prepared) {
            // Loading needs a song with a non-zero id and an existing file; otherwise nothing
            // plays.
            if (song != null && song.getSongID() != 0) {
                File file = new File(ApiConfig.tempDir + song.timeSpan + ".mv");
                if (file.exists()) {
                    try {
                        mediaPlayer.setSurface(surface);
                        mediaPlayer.reset();
                        mediaPlayer.setDataSource(file.getPath());
                        mediaPlayer.prepareAsync();
                        // If setDataSource throws, prepared stays false, so the next available
                        // surface tries again.
                        prepared = true;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            // The file was already handed over, so a recreated surface is only reattached and
            // playback resumed.
            mediaPlayer.setSurface(surface);
            mediaPlayer.start();
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        if (mediaPlayer != null) {
            // Detaches the player from the surface that is going away; returning false tells
            // TextureView not to release the SurfaceTexture on its own.
            mediaPlayer.setSurface(null);
        }
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

    }

    @Override
    public void onEvent(EventBus.EventMessage msg) {
        if (msg.code == -35) {
            // payloadH true pauses and false resumes; a null payload, or a player already
            // released, is ignored.
            if (msg.payloadH != null && mediaPlayer != null) {
                if ((Boolean) msg.payloadH) {
                    controlLayout.setPlayState(true);
                    mediaPlayer.pause();
                } else {
                    controlLayout.setPlayState(false);
                    mediaPlayer.start();
                }
            }
        }

    }
}
