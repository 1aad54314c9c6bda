/*
 * Lets the user review a just-recorded MV and then save or publish it. Playback uses an MvPlayer
 * on the surface, which mixes the recorded vocal PCM and the accompaniment PCM with the video. A
 * background thread redraws the lyrics every 50 ms, timed by getMillisecond. Volume, delay, seek
 * and pause changes arrive as EventBus messages handled in onEvent. Save and publish run in
 * sequence: Mp3Compressor encodes the audio (-40 progress, -41 done), then MvComposer builds the
 * video (-42 progress, -43 done), and the result is stored as a MySong. Both steps share timeSpan
 * as the file tag, so it must be set before compression starts.
 */
package com.quavovo.hsing.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.database.MySongStore;
import com.quavovo.hsing.dialog.ItemSelectListener;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.model.LyricObject;
import com.quavovo.hsing.model.MySong;
import com.quavovo.hsing.model.Song;
import com.quavovo.hsing.room.MvController;
import com.quavovo.hsing.ui.recorded.UploadMVFileActivity;
import com.quavovo.hsing.utils.ActivityNavigator;
import com.quavovo.hsing.utils.AppLogger;
import com.quavovo.hsing.utils.AppPrefs;
import com.quavovo.hsing.utils.Analytics;
import com.quavovo.hsing.utils.BitmapUtils;
import com.quavovo.hsing.utils.FileUtils;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.ScreenUtils;
import com.quavovo.hsing.utils.ApiConfig;
import com.quavovo.hsing.utils.UserInfoManager;
import com.quavovo.hsing.utils.StorageUtils;
import com.quavovo.hsing.utils.StringUtils;
import com.quavovo.hsing.utils.ToolbarHelper;
import com.quavovo.hsing.views.ConfirmDialog;
import com.quavovo.hsing.views.DialogHandle;
import com.quavovo.hsing.views.LyricView;
import com.quavovo.hsing.views.LyricView2;
import com.quavovo.hsing.views.MvControlLayout;
import com.quavovo.hsing.views.MvSwitchLayout;
import com.quavovo.hsing.views.MvVolumnLayout;
import com.quavovo.hsing.views.ProgressDialog;
import com.quavovo.hsing.views.SoundEffectView;
import com.quavovo.hsing.views.ToastUtils;

import app.audio.AudioController;
import app.audio.EncodeListener;
import app.audio.Mp3Compressor;
import app.mv.playback.MvPlayer;
import app.mv.recording.MvComposer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;

public class MvEditActivity extends BasicUmengReportActivity implements View.OnClickListener, SoundEffectView.SoundEffectListener
        , MvController.ControllerListener
        , MvPlayer.MvPlayerListener, EventBus.EventSubscriber, EncodeListener, MvComposer.RecordListener, Handler.Callback, SurfaceHolder.Callback, LyricView2.PlaybackClock {
    /**
     * Delay between the recorded vocal and the accompaniment. It is read from preferences, shown
     * in the volume panel, and changed by -33 events; both the player and the composer use it.
     */
    private int recordAudioOffset;                      //录音偏移量
    private float vocalVolume = 1.0f;                 //人声播放音量比例
    private float accompanyVolume = 1.0f;             //伴奏播放音量比例
    private boolean submitting = false;                  //是否在压缩声音或合成视频，防止用户重复操作
    private boolean releaseRecorder = true;               //退出时是否释放录音器
    private int lastProgress;                           //最后一次seekbar拖动进度
    private boolean surfaceDestroyed = false;               //surfaceDestroyed调用时surfaceChanged可能还会调用一次，防止视频播放

    private File videoTmpFile;                    //生成的视频文件
    /**
     * Raw vocal PCM from the recording step; the player and the composer both read it.
     */
    private File recorderPcmFile;
    private File videoInfoFile;                   //录制的视频信息
    private File timePtsFile;                     //每个视频帧的时间戳
    /**
     * Accompaniment PCM, mixed with the vocal during playback and during composing.
     */
    private File accompanyPcmFile;
    private File keyFrameFile;                    //原视频关键帧信息

    private MvController mvController;
    private MvPlayer mvPlayer;

    private MvSwitchLayout switchLayout;                //布局切换控件
    private LinearLayout totalLayout;                   //根布局，用于设置背景
    private MvControlLayout controlLayout;                //mv编辑页进度条及其控制按钮
    private SurfaceView surfaceView;                    //视频窗口
    private LyricView lyricView;
    private LyricView2 lyricDrawer;
    private SoundEffectView soundEffectView;              //音效设置控件
    private MvVolumnLayout volumnLayout;               //音量设置布局
    private LinearLayout shadowView;

    private ProgressDialog progressDialog;                  //压缩声音、合成视频进度条对话框
    private ConfirmDialog exitDialog;                      //退出对话框
    private ConfirmDialog rerecordDialog;
    private ConfirmDialog tenSecondDialog;

    private MvComposer composer;
    private Mp3Compressor compressor;

    private Song song;
    private MySong mySong;

    private Handler handler;
    private long timeSpan;                        //生成视频文件的时间戳标签
    private int taskCode;                         //合成视频等任务的识别码
    /**
     * Taken from the player after prepare. It is formatted as duration * 1000, and it scales seek
     * positions on a 0..10000 progress scale.
     */
    private long duration;

    // 从previous activitied来的参数
    private int mode;
    /**
     * Reverb index 0..9, applied to the player by applySoundEffect and converted again with
     * reverbPresetFromIndex for the compressor and the composer.
     */
    private int soundEffect;
    private int upDownKey;
    private long endTime;
    /**
     * Added to the player's audio position in getMillisecond, so lyric timing follows the original
     * song even when only part of it was recorded.
     */
    private long songOffset;                     //截取歌曲的起始位置与原歌曲起始位置的差
    private int startPosition;
    private int endPosition;
    private ArrayList<LyricObject> lyricObjects = null;
    private int filterEffect;

    //歌词刷新线程
    private boolean drawing;
    /**
     * Lyric redraw thread; the drawing flag above is its stop signal, cleared by stopDrawThread.
     */
    private Thread drawThread;
    /**
     * Decides where -43 leads once composing is done: true goes on to upload, false goes to the
     * local record list.
     */
    private boolean publishing;

    private void startCompressing() {
        // When space is short, the screen is closed without compressing. submitting is left true,
        // so no second attempt can start here.
        if (!StorageUtils.hasEnoughSpace(300000000 + 17520000)) {
            ToastUtils.showText(this, HSingApplication.getResString(R.string.not_enough_memory_save));
            finish();
            return;
        }

        showProgressDialog();
        compressor = new Mp3Compressor();
        // Starts encoding with this activity as the listener. Encode progress arrives in
        // onProgress(int) and completion in onComplete, which posts -41 to start composing.
        compressor.startCompression(song.erlo, 44100, recordAudioOffset, AudioController.reverbPresetFromIndex(soundEffect), vocalVolume, accompanyVolume, this, this.upDownKey, true);
    }

    private void moveLyricMark(){
        // Copies rather than moves: the song's lyric mark file is written into tempDir under the
        // bare timeSpan name, next to the .mv, .cover and .hsing files of the same work.
        File old = new File(FileUtils.getLyricDir(), "lyric_mark_" + song.getSongId());
        File dst = new File(ApiConfig.tempDir, String.valueOf(timeSpan));
        FileUtils.copyFile(old.getPath(), dst.getPath());
    }

    private void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * With no intent every field keeps its default and song stays null. initLyricView reads
     * song.SongId directly, so this screen expects the extras. Key names must match the ones
     * written in showRerecordDialog, including the spelling "extra_song_offect".
     */
    private void readIntentExtras() {
        Intent intent = this.getIntent();
        if (intent == null) {
            return;
        }
        this.song = (Song) intent.getSerializableExtra("extra_song");
        this.mode = intent.getIntExtra("extra_mode", 0);
        this.upDownKey = intent.getIntExtra("extra_up_down_key", 0);
        this.soundEffect = intent.getIntExtra("extra_sound_effect", 0);
        this.filterEffect = intent.getIntExtra("extra_filter_effect", 0);
        this.songOffset = intent.getLongExtra("extra_song_offect", 0);
        this.endTime = intent.getLongExtra("extra_end_time", 0);
        this.startPosition = intent.getIntExtra("extra_start_position", 0);
        this.endPosition = intent.getIntExtra("extra_end_position", 0);
        this.lyricObjects = (ArrayList<LyricObject>) intent.getSerializableExtra("extra_lyric");
        // The offset comes from preferences, not from the intent, so the last saved delay is used
        // each time the screen opens.
        this.recordAudioOffset = AppPrefs.getInstance().getInt("record_audio_offset", 0);
    }

    /**
     * Hides both option panels so that opening one from onClick leaves only that one visible.
     */
    private void hidePanels() {
        soundEffectView.setVisibility(View.GONE);
        volumnLayout.setVisibility(View.GONE);
    }

    private void initBackground() {
        totalLayout = (LinearLayout) findViewById(R.id.total_rl);
        Bitmap bitmap = BitmapUtils.decodeSampledBitmap(getResources(), R.drawable.bg_record, null);
        totalLayout.setBackgroundDrawable(new BitmapDrawable(getResources(), bitmap));
    }

    private void initBottomButtons() {
        TextView removeIcon = (TextView) findViewById(R.id.edit_mv_rerecord_tv);
        removeIcon.setText(ResourceManager.getInstance().getString(R.string.re_recorded));
        TextView sendIcon = (TextView) findViewById(R.id.edit_mv_publish_tv);
        sendIcon.setText(ResourceManager.getInstance().getString(R.string.present));
        TextView downloadIcon = (TextView) findViewById(R.id.edit_mv_save_tv);
        downloadIcon.setText(ResourceManager.getInstance().getString(R.string.save));

        removeIcon.setOnClickListener(this);
        sendIcon.setOnClickListener(this);
        downloadIcon.setOnClickListener(this);
    }

    private void initControlLayout() {
        controlLayout = (MvControlLayout) findViewById(R.id.mv_control_total_layout);
        // Pins the control bar to the bottom of its RelativeLayout parent; requestLayout makes the
        // changed rule take effect.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) controlLayout.getLayoutParams();
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        controlLayout.requestLayout();
    }

    private void initSoundEffect() {
        soundEffectView = (SoundEffectView) findViewById(R.id.mv_effect_total_layout);
        soundEffectView.compactLayout();
        // The VIP flag of the current user goes to the effect picker's setup call. The effect
        // passed in from the recording screen is then preselected.
        boolean vip = UserInfoManager.getInstance().getCurrentUser().isVip();
        soundEffectView.setup(vip, 0, this);
        soundEffectView.setBackgroundDrawable(null);
        soundEffectView.selectEffect(soundEffect);
    }

    private void initTempFiles() {
        videoTmpFile = new File(ApiConfig.videoTmpPath);
        recorderPcmFile = new File(ApiConfig.recorderPcmPath);
        videoInfoFile = new File(ApiConfig.videoInfoPath);
        timePtsFile = new File(ApiConfig.timePtsPath);
        accompanyPcmFile = new File(ApiConfig.accompanyPcmPath);
        keyFrameFile = new File(ApiConfig.keyFramePath);
    }

    private void initSwitchLayout() {
        switchLayout = (MvSwitchLayout) findViewById(R.id.mv_switch_total_layout);
        switchLayout.setOnClick(this);
    }

    private void initActionBar(){
        // The title is the song name when a song was passed, and empty otherwise.
        if (song != null) {
            ToolbarHelper.setTitleWithNavIconAndStyle(getToolbar(), this, song.getSongName(),
                    getResources().getDrawable(R.drawable.selector_back_btn_write),
                    backListener, R.style.WhiteTitleStyle);
        }else{
            ToolbarHelper.setTitleWithNavIconAndStyle(getToolbar(), this, "",
                    getResources().getDrawable(R.drawable.selector_back_btn_write),
                    backListener, R.style.WhiteTitleStyle);
        }
        getToolbar().setBackgroundColor(16777215);
        getToolbar().setPadding(0, 0, 0, 0);
        hideToolbarLine();
    }

    private void initLyricView() {
        RelativeLayout topLyrics = (RelativeLayout) findViewById(R.id.top_layout);
        surfaceView = (SurfaceView) findViewById(R.id.surface_view);
        surfaceView.getHolder().addCallback(this);

        LinearLayout.LayoutParams params =
                (LinearLayout.LayoutParams) topLyrics.getLayoutParams();
        // Makes the video and lyric area as tall as the screen is wide, giving a square frame.
        params.height = ScreenUtils
                .getScreenWidth();

        topLyrics.requestLayout();

        lyricView = (LyricView) findViewById(R.id.lyric_view);
        lyricView.setShowLines(0);
        // The drawer does the lyric layout. Its clock is this activity, so the current line
        // follows getMillisecond.
        lyricDrawer = lyricView.getDrawer();
        lyricDrawer.loadLyricsByName(song.SongId, false, LyricView2.SMALL_TEXT_SIZE,
                ApiConfig.rootPath + "/" + song.SongId,
                song.area);
        lyricDrawer.setClock(this);
        shadowView = (LinearLayout) findViewById(R.id.shadow_view);
        // The shadow overlay is shown only in mode 2 and hidden in every other mode.
        if (mode == 2) {
            shadowView.setVisibility(View.VISIBLE);
        } else {
            shadowView.setVisibility(View.GONE);
        }
    }

    private void initVolumnLayout() {
        volumnLayout = (MvVolumnLayout) findViewById(R.id.mv_volumn_total_layout);
        volumnLayout.setOffset(recordAudioOffset);
        volumnLayout.setVisibility(View.GONE);

    }

    /**
     * Called only from -43, after composing, and before composer is set to null, since the
     * thumbnail is read from it. It writes tempDir/<timeSpan>.cover, copies music.hsing to
     * <timeSpan>.hsing, copies the lyric mark, then stores the database record.
     */
    private void saveWorks() {
        Bitmap thumbnail = this.composer.getThumbnail();
        if (thumbnail != null) {
            BitmapUtils.saveBitmapAsPng(ApiConfig.tempDir + "/" + timeSpan + ".cover", thumbnail);
        }

        copyFile(ApiConfig.appDir + "music.hsing", ApiConfig.tempDir, timeSpan, timeSpan + ".hsing");
        moveLyricMark();
        saveSongRecord();
    }

    /**
     * Builds the stored record with isUpLoad 0 and type 1. songTime is duration * 1000, so a
     * duration of 12 gives 12000, which later passes the > 10000 check for publishing. mySong
     * stays in the field because -43 reads it right after this.
     */
    private void saveSongRecord() {
        mySong = new MySong();
        mySong.isUpLoad = 0;
        mySong.Singer = song.getSinger();
        mySong.setSongID(song.getMusicId());
        mySong.SongName = song.getSongName();
        mySong.songTime = duration * 1000;
        mySong.timeSpan = timeSpan;
        mySong.type = 1;
        mySong.LyricUrl = song.getLyricUrl();
        mySong.headset = song.headset;
        mySong.volume = song.volume;
        mySong.mode = mode;
        mySong.mvOffset = songOffset;
        mySong.chorusId = song.mChorusId;
        mySong.desc = song.desc;

        MySongStore.getInstance(this).saveSong(mySong);
        ToastUtils.showCustom(this, getResources().getDrawable(R.drawable.ic_), null, ResourceManager.getInstance().getString(R.string.save_success));
    }



    /**
     * Maps indexes 0..9 to player reverb presets in the order listed. Any other index leaves the
     * current preset unchanged. Without a player nothing happens; startPlayback calls this again
     * after prepare.
     */
    private void applySoundEffect() {
        if (mvPlayer != null) {
            switch (soundEffect) {
                case 0:
                    mvPlayer.setReverbPreset(AudioController.ReverbPreset.kRecordingStudio);
                    break;
                case 1:
                    mvPlayer.setReverbPreset(AudioController.ReverbPreset.kKTVRoom);
                    break;
                case 2:
                    mvPlayer.setReverbPreset(AudioController.ReverbPreset.kConcert);
                    break;
                case 3:
                    mvPlayer.setReverbPreset(AudioController.ReverbPreset.kMusicHall);
                    break;
                case 4:
                    mvPlayer.setReverbPreset(AudioController.ReverbPreset.kNoReverb);
                    break;
                case 5:
                    mvPlayer.setReverbPreset(AudioController.ReverbPreset.kUnderWater);
                    break;
                case 6:
                    mvPlayer.setReverbPreset(AudioController.ReverbPreset.kHanger);
                    break;
                case 7:
                    mvPlayer.setReverbPreset(AudioController.ReverbPreset.kStoneCorridor);
                    break;
                case 8:
                    mvPlayer.setReverbPreset(AudioController.ReverbPreset.kCave);
                    break;
                case 9:
                    mvPlayer.setReverbPreset(AudioController.ReverbPreset.kForest);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * A reused dialog is reset to 0 before showing. It can't be cancelled by touch or back, so the
     * user can't leave it while compression and composing run.
     */
    private void showProgressDialog() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this, R.style.myProgressDialog, ResourceManager.getInstance().getString(R.string.compressing));
        } else {
            progressDialog.setProgress(0);
        }
        progressDialog.show();
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
    }

    private void showRerecordDialog() {
        if (rerecordDialog == null) {
            rerecordDialog = new ConfirmDialog(this);
            rerecordDialog.setGravity(Gravity.CENTER);
            rerecordDialog.setMessage(ResourceManager.getInstance().getString(R.string.sure_rerecord));
            // Cancel only closes the dialog; the edit screen and its player are left as they were.
            rerecordDialog.setNegativeButton(ResourceManager.getInstance().getString(R.string.cancel), new ItemSelectListener() {
                @Override
                public void onItemSelected(DialogHandle dialog, int id) {
                    dialog.cancel();
                }
            });
            rerecordDialog.setPositiveButton(ResourceManager.getInstance().getString(R.string.confirm), new ItemSelectListener() {
                @Override
                public void onItemSelected(DialogHandle dialog, int id) {
                    // Sends every setting back to the recording screen with extra_is_record true.
                    // The lyric list is added only when one was received.
                    Intent i = new Intent(MvEditActivity.this, MvRecordActivity.class);
                    i.putExtra("extra_song", song);
                    i.putExtra("extra_mode", mode);
                    i.putExtra("extra_sound_effect", soundEffect);
                    i.putExtra("extra_up_down_key", upDownKey);
                    i.putExtra("extra_filter_effect", filterEffect);
                    i.putExtra("extra_is_record", true);
                    i.putExtra("extra_song_offect", songOffset);
                    i.putExtra("extra_end_time", endTime);
                    i.putExtra("extra_start_position", startPosition);
                    i.putExtra("extra_end_position", endPosition);
                    if (lyricObjects != null) {
                        i.putExtra("extra_lyric", lyricObjects);
                    }
                    dialog.cancel();
                    ActivityNavigator.startActivitySafely(MvEditActivity.this, i);
                    // Cleared before finish so that onDestroy leaves MvRecordActivity.sharedConfig
                    // running for the recording screen just started.
                    releaseRecorder = false;
                    finish();

                    Analytics.reportEvent(100107);
                }
            });
        }

        rerecordDialog.show();
    }

    /**
     * Playback starts from surfaceChanged, from the -35 toggle when there is no player, and after
     * playback finishes. It does nothing while the surface is gone or while a save or publish is
     * in progress. Each call builds a new MvPlayer.
     */
    private void startPlayback() {
        if(surfaceDestroyed || submitting){
            return;
        }
        controlLayout.setPlayState(false);

        mvPlayer = new MvPlayer(surfaceView);
        mvPlayer.setListener(this);
        // Offset and volumes are set before prepare so that playback starts with the current
        // -31/-32/-33 values.
        mvPlayer.setStartOffset(recordAudioOffset);
        mvPlayer.setAccompanyVolume(accompanyVolume);
        mvPlayer.setVocalVolume(vocalVolume);

        // 准备视频、伴奏与人声的同步播放
        mvPlayer.prepare(videoInfoFile, timePtsFile, videoTmpFile, recorderPcmFile,
                accompanyPcmFile, keyFrameFile, upDownKey);
        applySoundEffect();
        // Puts the lyrics back at the first line and top position so they match the player's
        // restart from the beginning.
        lyricDrawer.updateCurrentLine(0);
        lyricDrawer.setBaseY(0);

        startDrawThread();

        // Read after prepare; the total time label uses the same duration * 1000 scaling as
        // saveSongRecord.
        duration = mvPlayer.getVideoPositionMs();
        controlLayout.setAllTime(StringUtils.formatDuration(duration * 1000));
    }

    /**
     * Overrides the base hook so that, here, it registers the logout receiver.
     */
    @Override
    protected void isActivityAlive() {
        registerLogoutReceiver();
    }

    /**
     * Relies on readIntentExtras having run first: the title, lyric loading, shadow visibility and
     * preselected effect all read those fields.
     */
    private void initView() {
        initActionBar();
        initBackground();
        initLyricView();
        initControlLayout();
        initSwitchLayout();
        initSoundEffect();
        initVolumnLayout();
        initBottomButtons();

        TextView musicVolume = (TextView) findViewById(R.id.mv_volumn_music_volumn_tv);
        musicVolume.setText(ResourceManager.getInstance().getString(R.string.music_voice));
        TextView humanVolume = (TextView) findViewById(R.id.mv_volumn_human_volumn_tv);
        humanVolume.setText(ResourceManager.getInstance().getString(R.string.human_voice));
    }

    /**
     * Overrides the base hook to report an analytics event only.
     */
    @Override
    protected void unregisterLogoutReceiver() {
        Analytics.reportEvent(100102);
    }

    /**
     * The dialog is created once and reused. The show and its analytics event happen only when it
     * is not already visible, so repeated back presses count once.
     */
    public void showExitDialog() {
        if (exitDialog == null) {
            exitDialog = createExitDialog(this);
        }

        if (!exitDialog.isShowing()) {
            exitDialog.show();

            Analytics.reportEvent(100109);
        }
    }

    /**
     * Returns early while a redraw thread is alive, so repeated playback restarts don't add
     * threads. The play state is still set first.
     */
    public void startDrawThread() {
        controlLayout.setPlayState(false);
        if (drawThread != null && drawThread.isAlive()) {
            return;
        }
        stopDrawThread();
        // postInvalidate is used because this loop runs off the UI thread. One invalidate every 50
        // ms gives about 20 lyric redraws a second.
        drawThread = new Thread(new Runnable() {
            @Override
            public void run() {
                drawing = true;
                while (drawing && !Thread.currentThread().isInterrupted()) {
                    try {

                        if (lyricView != null) {
                            lyricView.postInvalidate();
                        }
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        // An interrupt during sleep ends the loop through both the flag and the
                        // re-set interrupt status.
                        drawing = false;
                        Thread.currentThread().interrupt();
                    }
                }
            }
        });

        drawThread.start();
    }

    /**
     * Stops the loop within one 50 ms sleep, either by the flag or by interrupting the sleep. It
     * doesn't wait for the thread to end.
     */
    public void stopDrawThread() {
        drawing = false;
        if (drawThread != null) {
            drawThread.interrupt();
        }
    }

    /**
     * Lyric clock. For example, an audio position of 3000 with songOffset 45000 gives 48000, so
     * the lyric at 48 s of the full song is shown. With no player it returns 0.
     */
    @Override
    public long getMillisecond() {
        if (mvPlayer != null) {
            return mvPlayer.getAudioPositionMs() + songOffset;
        }
        return 0;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // The handler was created on the UI thread in onCreate, so messages run here. They are
        // dropped once the activity is finishing, since views may be torn down.
        if (this.isFinishing()) {
            return false;
        }

        switch (msg.what) {
            // Posted by onVideoProgress: arg1 is progress on the 0..10000 scale and obj is the
            // formatted elapsed time.
            case 1:
                String sTime = (String) msg.obj;
                int progress = msg.arg1;
                controlLayout.setInTime(sTime);
                controlLayout.setSeekProgress(progress);
                break;
            // Posted when playback reaches the end: shows the paused state and builds a fresh
            // player from the start.
            case 2:
                controlLayout.setPlayState(true);
                startPlayback();
                break;
        }

        return false;
    }

    @Override
    public void onBackPressed() {
        showExitDialog();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.edit_mv_publish_tv:
                // submitting blocks a second save or publish and also stops startPlayback from
                // running during the export.
                if (!submitting) {
                    submitting = true;
                    publishing = true;
                    // The click time becomes the file tag for every output of this work. Once it
                    // is non-zero, surfaceChanged no longer restarts playback.
                    timeSpan = System.currentTimeMillis();
                    // The player is stopped and cleared before compressing; a later -35 toggle
                    // then calls startPlayback, which returns early because submitting is set.
                    if (mvPlayer != null) {
                        mvPlayer.stopAll();
                        mvPlayer = null;
                    }
                    startCompressing();

                    Analytics.reportEvent(100108);
                }
                break;
            case R.id.edit_mv_rerecord_tv:
                showRerecordDialog();
                break;
            case R.id.edit_mv_save_tv:
                if (!submitting) {
                    submitting = true;
                    publishing = false;
                    timeSpan = System.currentTimeMillis();
                    if (mvPlayer != null) {
                        mvPlayer.stopAll();
                        mvPlayer = null;
                    }
                    startCompressing();

                    Analytics.reportEvent(100106);
                }
                break;
            case R.id.edit_mv_sound_rl:

                hidePanels();
                soundEffectView.setVisibility(View.VISIBLE);
                break;
            case R.id.edit_mv_volumn_rl:
                hidePanels();
                volumnLayout.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    /**
     * Fired when audio encoding ends; posting -41 moves the work on to the composing step in
     * onEvent.
     */
    @Override
    public void onComplete() {
        EventBus.EventMessage em = new EventBus.EventMessage(-41);
        EventBus.getInstance().post(em);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        AppLogger.info("TEST2", "MvEditActivity Create:" + bundle);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);     //设置窗口全屏
        setContentView(R.layout.activity_mv_edit);

        // Guarded so that an existing controller is kept.
        if (mvController == null) {
            mvController = new MvController(this, this);
        }

        // Subscribes to the codes onEvent handles: -31..-35 from the edit controls and -40..-43
        // from this activity's own encode and compose callbacks.
        EventBus.getInstance().register(this, new int[]{-31, -32, -33, -34, -35, -41, -40, -42, -43});
        handler = new Handler(this);

        readIntentExtras();
        initView();
        // Runs after initView. The surface callbacks that call startPlayback with these files come
        // only once the view is attached, after onCreate returns.
        initTempFiles();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopDrawThread();
        EventBus.getInstance().unregister(this);
        // Removes pending progress and restart messages so they don't arrive after teardown.
        handler.removeCallbacksAndMessages(null);
        if (rerecordDialog != null) {
            rerecordDialog.dismiss();
            rerecordDialog = null;
        }
        if (totalLayout != null) {
            totalLayout.setBackgroundDrawable(null);
            totalLayout = null;
        }

        if (this.switchLayout != null) {
            this.switchLayout.resetSelection();
            this.switchLayout = null;
        }

        if (mvController != null) {
            mvController.release();
            mvController = null;
        }

        if (mvPlayer != null) {
            mvPlayer.stopAll();
            mvPlayer.setListener(null);
            mvPlayer = null;
        }

        if (exitDialog != null) {
            exitDialog.dismiss();
            exitDialog = null;
        }

        dismissProgressDialog();

        // MvRecordActivity.sharedConfig is stopped and cleared here except when the user chose to
        // re-record, which keeps it for the new recording screen.
        if (releaseRecorder) {
            if (MvRecordActivity.sharedConfig != null) {
                MvRecordActivity.sharedConfig.stop();
            }
            MvRecordActivity.sharedConfig = null;
        }
    }

    /**
     * Pauses without releasing, and updates the button to the paused state to match.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (mvPlayer != null) {
            mvPlayer.pausePlayback();
        }
        controlLayout.setPlayState(true);
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopDrawThread();
    }

    /**
     * Only before a save or publish starts, while timeSpan is still 0, does a surface change start
     * playback, so the export is not disturbed by a new player.
     */
    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {
        if (timeSpan == 0) {
            startPlayback();
        }

    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        surfaceDestroyed = false;
    }

    /**
     * The flag makes startPlayback ignore a surfaceChanged that may still arrive after this, as
     * the field comment says.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        surfaceDestroyed = true;
        if(mvPlayer != null){
            mvPlayer.stopAll();
            mvPlayer = null;
        }
    }

    /**
     * End of playback: the player is stopped here, and the restart goes through the handler so
     * that startPlayback runs on the UI thread.
     */
    @Override
    public void onFinished() {
        if (mvPlayer != null) {
            mvPlayer.stopAll();
        }
        Message.obtain(handler, 2).sendToTarget();
    }

    @Override
    protected void onDurationReport(long milliseconds) {
        Analytics.reportCountEvent(100101, milliseconds);
    }

    /**
     * Unchecking resets the controller. Checking stores the index, applies it to the running
     * player at once, and marks it in the picker; the export reads the same index later.
     */
    @Override
    public void onSoundEffectSelected(int effect, boolean checked) {
        if (!checked) {
            if (mvController != null) {
                mvController.reset();
            }
        } else {
            soundEffect = effect;
            applySoundEffect();
            soundEffectView.selectEffect(soundEffect);

            Analytics.reportEvent(100103);
        }
    }

    /**
     * The fraction is scaled to 0..10000. For example, 0.25 gives 2500, and with duration 200 the
     * elapsed value is 200 * 2500 / 10000 * 1000 = 50000. Integer division happens before the *
     * 1000, so the shown time moves in whole duration units.
     */
    @Override
    public void onVideoProgress(float progress) {
        if (controlLayout != null) {
            progress *= 10000;
            long pro = Long.valueOf((duration * (int) progress) / 10000L * 1000);
            Message.obtain(handler, 1, (int) progress, 0, StringUtils.formatDuration(pro)).sendToTarget();
        }
    }

    /**
     * Composing progress is a fraction scaled to percent. Odd values are dropped to post fewer
     * events, so 0.37 gives 37 and is skipped while 0.38 is posted. The task code rides along in
     * extra so -42 can ignore stale tasks.
     */
    @Override
    public void onProgress(float progress, int code) {
        int p = (int) (progress * 100);
        if (p % 2 != 0) {
            return;
        }
        EventBus.EventMessage em = new EventBus.EventMessage(-42);
        em.data = p;
        em.extra = code;
        EventBus.getInstance().post(em);
    }

    /**
     * Composing finished; -43 saves the work and moves on to the next screen.
     */
    @Override
    public void onFinished(int task) {
        EventBus.EventMessage em = new EventBus.EventMessage(-43);
        EventBus.getInstance().post(em);
    }

    /**
     * Encode progress in percent; odd values are skipped, halving the -40 events posted.
     */
    @Override
    public void onProgress(int progress) {
        if (progress % 2 != 0) {
            return;
        }
        EventBus.EventMessage em = new EventBus.EventMessage(-40);
        em.data = progress;
        EventBus.getInstance().post(em);
    }

    @Override
    public void onEvent(EventBus.EventMessage em) {
        // Events arriving while finishing are ignored, so no player or dialog is touched during
        // teardown.
        if (this.isFinishing()) {
            return;
        }
        switch (em.code) {
            case -31:                  //调节伴奏音量
                // Each volume or offset change is stored first, so a player built later starts
                // with it, and then applied to the current player if one exists.
                accompanyVolume = (float) em.payloadH;
                if (mvPlayer != null) {
                    mvPlayer.setAccompanyVolume(accompanyVolume);
                }
                break;
            case -32:            //调节人声音量
                vocalVolume = (float) em.payloadH;
                if (mvPlayer != null) {
                    mvPlayer.setVocalVolume(vocalVolume);
                }
                break;
            case -33:          //调整录音延迟时间
                recordAudioOffset = (int) em.payloadH;
                if (mvPlayer != null) {
                    mvPlayer.setStartOffset(recordAudioOffset);
                }
                break;
            case -34:                //滚动条进度改变控制视频进度
                // p is on the 0..10000 scale. With duration 200, p = 5000 seeks to 200 * 5000 /
                // 10000 = 100. When duration is 0 no seek happens.
                int p = (int) em.payloadH;
                if (mvPlayer != null) {
                    if (duration != 0) {
                        mvPlayer.seekTo((int) duration * p / 10000);
                    }
                }
                lyricDrawer.reset();
                // Only a backward seek moves the lyric baseline back to the top. lastProgress
                // keeps the previous position for this comparison.
                if (p < lastProgress) {
                    lyricDrawer.setBaseY(0);
                }
                lastProgress = p;
                controlLayout.setPlayState(false);
                break;
            case -35:                   //暂停/继续
                // true pauses and false resumes. With no player, for example after the surface was
                // destroyed, it tries to build a new one instead.
                boolean pause = (Boolean) em.payloadH;
                if (mvPlayer != null) {
                    if (pause) {
                        mvPlayer.pausePlayback();
                    } else {
                        mvPlayer.resumePlayback();
                    }
                    controlLayout.setPlayState(pause);
                } else {
                    startPlayback();
                }
                break;
            case -41:   //压缩声音完成开始合成视频
                if (compressor != null) {
                    compressor.stopCompression();
                }
                // A random code 0..999 identifies this compose task; -42 shows only progress whose
                // extra equals it.
                taskCode = new Random().nextInt(1000);
                composer = new MvComposer(this, recordAudioOffset, this, taskCode, false);
                composer.setPitchShift(upDownKey);

                composer.setAccompanyVolume(accompanyVolume);
                composer.setVocalVolume(vocalVolume);
                composer.setEffectType(AudioController.reverbPresetFromIndex(soundEffect));

                // The composed video goes to tempDir/<timeSpan>.mv, next to the other files
                // saveWorks writes under the same tag.
                File recordSavePath = new File(ApiConfig.tempDir, timeSpan + ".mv");
                composer.startRecording(recordSavePath.toString(), videoInfoFile, timePtsFile, videoTmpFile, recorderPcmFile, accompanyPcmFile);
                break;
            case -43:         //合成完成
                dismissProgressDialog();
                if (composer != null) {
                    composer.stopRecording();
                }
                // saveWorks must run before composer is cleared, because it takes the thumbnail
                // from the composer.
                saveWorks();
                composer = null;

                if (this.publishing) {
                    // songTime is duration * 1000, so only works with duration above 10 go to
                    // upload. Shorter ones show a one-button notice, then open the local record
                    // list.
                    if (mySong.songTime > 10000) {
                        Intent intent = new Intent(MvEditActivity.this, UploadMVFileActivity.class);
                        if (null != mySong) {
                            intent.putExtra("song", mySong);
                        }
                        startActivity(intent);
                        finish();
                    } else {
                        if (tenSecondDialog == null) {
                            tenSecondDialog = new ConfirmDialog(MvEditActivity.this);
                            tenSecondDialog.setGravity(Gravity.CENTER);
                            tenSecondDialog.setMessage(ResourceManager.getInstance().getString(R.string.share_works_of_10_second_tip));
                            tenSecondDialog.build();

                            tenSecondDialog.setCanceledOnTouchOutside(false);
                            tenSecondDialog.setCancelable(false);
                            tenSecondDialog.setPositiveButton(ResourceManager.getInstance().getString(R.string.ok), new ItemSelectListener() {
                                @Override
                                public void onItemSelected(DialogHandle dialog, int id) {
                                    dialog.cancel();
                                    Intent intent = new Intent(MvEditActivity.this, LocalRecordActivity.class);
                                    startActivity(intent);
                                    finish();
                                }
                            });
                        }
                        tenSecondDialog.show();
                    }
                } else {
                    Intent intent = new Intent(MvEditActivity.this, LocalRecordActivity.class);
                    startActivity(intent);
                    finish();
                }
                break;
            case -42:         //合成进度
                Object code = em.extra;
                // Progress from a task with a different or missing code is ignored.
                if (code == null || (int) code != taskCode) {
                    break;
                }
                if (progressDialog != null && progressDialog.isShowing()) {
                    int composeProgress = (int) em.data;
                    if (composeProgress < 100) {
                        // Composing fills the last 30% of the bar: 50 shows 70 + 15 = 85, and 100
                        // shows 100.
                        progressDialog.setProgress(70 + (int) (composeProgress * 0.3));
                    } else {
                        progressDialog.setProgress(100);
                    }
                }
                break;
            case -40:          //压缩声音
                if (progressDialog != null && progressDialog.isShowing()) {
                    int compressProgress = (int) em.data;
                    if (compressProgress < 100) {
                        // Compression fills the first 70% of the bar: 50 shows 35, and 100 shows
                        // exactly 70, where composing takes over.
                        progressDialog.setProgress((int) (compressProgress * 0.7f));
                    } else {
                        progressDialog.setProgress(70);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Copy buffer of 10240 bytes.
     */
    private static final int BUFFER_SIZE = 1024 * 10;

    /**
     * Copies oldPath into the directory newPath, creating it if needed, under newName. Returns
     * false when the source doesn't exist or when opening, reading or writing throws; the error is
     * logged, not rethrown. An existing target is overwritten.
     */
    public boolean copyFile(String oldPath, String newPath, long timespan, String newName) {
        boolean isOk = false;
        FileInputStream inStream = null;
        FileOutputStream fs = null;
        try {
            File file = new File(oldPath);

            if (file.exists()) {
                inStream = new FileInputStream(oldPath);

                File dir = new File(newPath);
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                File newTargetFile = new File(dir, newName);

                fs = new FileOutputStream(newTargetFile.getPath());
                byte[] buffer = new byte[BUFFER_SIZE];
                int byteread = 0; //读取的字节数
                while ((byteread = inStream.read(buffer)) != -1) {
                    fs.write(buffer, 0, byteread);
                }
                isOk = true;
            }
        } catch (Exception e) {
            AppLogger.debug("MvEditActivity", (e.toString()));
            e.printStackTrace();

        } finally {
            // The output is flushed and closed before the input, in both the success and the
            // failure case.
            try {
                if (fs != null) {
                    fs.flush();
                    fs.close();
                }
                if (inStream != null) {
                    inStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        AppLogger.debug("MvEditActivity", "isok  " + isOk + " , mMySong " + mySong);
        return isOk;
    }

    /**
     * Also stores the dialog in exitDialog. Yes stops and clears the player before finishing, so
     * playback ends before onDestroy runs.
     */
    private ConfirmDialog createExitDialog(Activity activity) {
        exitDialog = new ConfirmDialog(activity);
        exitDialog.setGravity(Gravity.CENTER);
        exitDialog.setTitle(ResourceManager.getInstance().getString(R.string.tip));
        exitDialog.setMessage(ResourceManager.getInstance().getString(R.string.play_back_exit_tip));
        exitDialog.setNegativeButton(ResourceManager.getInstance().getString(R.string.no), new ItemSelectListener() {
            @Override
            public void onItemSelected(DialogHandle dialog, int id) {
                dialog.cancel();
            }
        });
        exitDialog.setPositiveButton(ResourceManager.getInstance().getString(R.string.yes), new ItemSelectListener() {
            @Override
            public void onItemSelected(DialogHandle dialog, int id) {
                dialog.cancel();

                if (mvPlayer != null) {
                    mvPlayer.stopAll();
                    mvPlayer = null;
                }
                finish();

                Analytics.reportEvent(100110);
            }
        });
        return exitDialog;
    }
}
