package com.quavovo.hsing.ui.recorded;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cwj.hsing.R;
import com.quavovo.hsing.activity.BasicActivity;
import com.quavovo.hsing.activity.LyricMarkActivity;
import com.quavovo.hsing.activity.MvRecordActivity;
import com.quavovo.hsing.dialog.ItemSelectListener;
import com.quavovo.hsing.model.LyricObject;
import com.quavovo.hsing.model.Song;
import com.quavovo.hsing.utils.ActivityNavigator;
import com.quavovo.hsing.utils.ApiConfig;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.StringUtils;
import com.quavovo.hsing.views.ConfirmDialog;
import com.quavovo.hsing.views.DialogHandle;
import com.quavovo.hsing.views.LyricView;
import com.quavovo.hsing.views.LyricView2;
import com.quavovo.hsing.views.ToastUtils;

import java.util.ArrayList;
import java.util.List;

import app.audio.AudioController;
import app.audio.AudioEngine;
import app.audio.PlaybackListener;
import app.audio.RecordListener;
import app.audio2.AudioRecorder;
import app.audio2.PlayerCallback;

/**
 * Audio sing/record screen. Extras: "song" (Song), "extra_mode" (0 solo, 1 join a chorus),
 * "extra_type" (0 audio, 1 MV), and when coming back from PlaybackActivity to record again
 * "extra_lyric", "sound_effect", "updown_key" and "extra_rerecord".
 *
 * Without a lyric list the song first goes through LyricMarkActivity, which downloads it and
 * returns the chosen mode, type and lyric lines. An MV take is handed to MvRecordActivity with the
 * accompaniment decoder in MvRecordActivity.sharedConfig. An audio take is recorded here over the
 * decoded accompaniment and then opened in PlaybackActivity.
 */
public class KMusicActivity extends BasicActivity implements View.OnClickListener, Handler.Callback,
        PlayerCallback, AudioRecorder.RecordListener, RecordListener, PlaybackListener, LyricView2.PlaybackClock {

    /**
     * Counts the takes started in this process. LyricView reports a seek once per take.
     */
    public static int recordAttempt = 0;

    private static final int REQUEST_LYRIC_MARK = 1;
    private static final int MSG_POSITION = 1;
    private static final int MSG_FINISH = 2;
    private static final int MSG_ERROR = 3;

    private Song song;
    private int mode;
    private int type;
    private int soundEffect;
    private int upDownKey;
    private ArrayList<LyricObject> lyricList;

    private AudioEngine decoder;
    private AudioController controller;
    private Handler handler;
    private boolean recording = false;
    private boolean finished = false;
    // Set when the accompaniment is fully decoded. That can come before startRecording has made the
    // controller's player, so startRecording passes it on then (both under this screen's lock).
    private boolean decoded = false;
    private long position;
    private long durationMillis;

    private LyricView lyricView;
    private LyricView2 lyricDrawer;
    private TextView playTimeText;
    private TextView totalTimeText;
    private ProgressBar progressBar;
    private ImageView recordIcon;
    private ConfirmDialog quitDialog;

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler(this);
        Intent intent = getIntent();
        song = (Song) intent.getSerializableExtra("song");
        mode = intent.getIntExtra("extra_mode", 0);
        type = intent.getIntExtra("extra_type", 0);
        soundEffect = intent.getIntExtra("sound_effect", 0);
        upDownKey = intent.getIntExtra("updown_key", 0);
        lyricList = (ArrayList<LyricObject>) intent.getSerializableExtra("extra_lyric");
        if (song == null) {
            finish();
            return;
        }
        if (lyricList == null && !intent.getBooleanExtra("extra_rerecord", false)) {
            // LyricMarkActivity downloads the song and lets the user choose solo, MV or a chorus
            // part; onActivityResult goes on from there.
            Intent markIntent = new Intent(this, LyricMarkActivity.class);
            markIntent.putExtra("song", song);
            markIntent.putExtra("extra_mode", mode);
            markIntent.putExtra("extra_type", type);
            startActivityForResult(markIntent, REQUEST_LYRIC_MARK);
        } else {
            startTake();
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_LYRIC_MARK) {
            return;
        }
        if (resultCode != RESULT_OK || data == null) {
            finish();
            return;
        }
        mode = data.getIntExtra("extra_mode", mode);
        type = data.getIntExtra("extra_type", type);
        // The chosen lines come back as a List (LyricMarkActivity keeps LinkedLists).
        List<LyricObject> chosen = (List<LyricObject>) data.getSerializableExtra("extra_lyric");
        lyricList = chosen != null ? new ArrayList<LyricObject>(chosen) : null;
        startTake();
    }

    /**
     * Song 7 is rootPath + "7.hsing", or rootPath + "orig_7.hsing" when it has an original track,
     * as LyricMarkActivity downloads it.
     */
    private String getSongPath() {
        if (song.hasOrig()) {
            return ApiConfig.rootPath + "orig_" + song.getSongId() + ".hsing";
        }
        return ApiConfig.rootPath + song.getSongId() + ".hsing";
    }

    private void startTake() {
        decoder = new AudioEngine();
        if (type == 1) {
            // The MV screen records over the same decoder; it is started here and handed over.
            decoder.start(getSongPath(), null, true, null, false);
            MvRecordActivity.sharedConfig = decoder;
            Intent intent = new Intent(this, MvRecordActivity.class);
            intent.putExtra("extra_song", song);
            intent.putExtra("extra_mode", mode);
            intent.putExtra("extra_sound_effect", soundEffect);
            intent.putExtra("extra_up_down_key", upDownKey);
            // In mode 0 MvRecordActivity refills the list it is given with the song's lyrics.
            intent.putExtra("extra_lyric", lyricList != null ? lyricList : new ArrayList<LyricObject>());
            ActivityNavigator.startIntent(intent);
            finish();
            return;
        }
        if (lyricView == null) {
            initViews();
        }
        startRecording();
    }

    private void initViews() {
        setContentView(R.layout.activity_kmusic);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setToolbarVisible(false);
        ((TextView) findViewById(R.id.kmusic_activity_song_name_tv)).setText(song.getSongName());
        lyricView = (LyricView) findViewById(R.id.lyric_view);
        lyricDrawer = lyricView.getDrawer();
        lyricDrawer.setClock(this);
        if (lyricList != null && !lyricList.isEmpty()) {
            lyricDrawer.setLyrics(lyricList, song.area);
        } else {
            lyricDrawer.loadLyricsById(song.getSongId(), false, LyricView2.SMALL_TEXT_SIZE, song.area);
        }
        playTimeText = (TextView) findViewById(R.id.kmusic_activity_play_time_tv);
        totalTimeText = (TextView) findViewById(R.id.kmusic_activity_accompany_time_length_tv);
        progressBar = (ProgressBar) findViewById(R.id.kmusic_activity_record_progressbar);
        recordIcon = (ImageView) findViewById(R.id.kmusic_activity_record_red_ic);
        TextView rerecordText = (TextView) findViewById(R.id.kmusic_activity_rerecord_tv);
        rerecordText.setText(ResourceManager.getInstance().getString(R.string.re_recorded));
        rerecordText.setOnClickListener(this);
        TextView finishText = (TextView) findViewById(R.id.kmusic_activity_finish_tv);
        finishText.setText(ResourceManager.getInstance().getString(R.string.done));
        finishText.setOnClickListener(this);
    }

    private void startRecording() {
        recordAttempt++;
        finished = false;
        position = 0;
        decoded = false;
        decoder.start(getSongPath(), null, true, this, false);
        durationMillis = decoder.getDuration() * 1000;
        totalTimeText.setText(StringUtils.formatDuration((int) durationMillis));
        progressBar.setProgress(0);
        lyricDrawer.updateCurrentLine(0L);
        controller = new AudioController();
        lyricView.setSources(controller, decoder);
        recording = controller.startRecording(this, 0, this, false, 0, this);
        if (!recording) {
            showError(ResourceManager.getInstance().getString(R.string.need_permission_audio));
            return;
        }
        synchronized (this) {
            if (decoded) {
                controller.setRecordingPaused(true);
            }
        }
        recordIcon.setVisibility(View.VISIBLE);
    }

    /**
     * Stops the take. With keep true the recording is kept and opened in PlaybackActivity.
     */
    private void stopRecording(boolean keep) {
        AudioController oldController;
        synchronized (this) {
            oldController = controller;
            controller = null;
        }
        if (oldController != null) {
            oldController.release(keep);
        }
        if (decoder != null) {
            decoder.stop();
        }
        recording = false;
        recordIcon.setVisibility(View.INVISIBLE);
        if (!keep) {
            return;
        }
        Intent intent = new Intent(this, PlaybackActivity.class);
        intent.putExtra("song", song);
        intent.putExtra("extra_mode", mode);
        intent.putExtra("extra_type", type);
        intent.putExtra("sound_effect", soundEffect);
        intent.putExtra("updown_key", upDownKey);
        intent.putExtra("sampleRate", 44100);
        if (lyricList != null) {
            intent.putExtra("extra_lyric", lyricList);
        }
        ActivityNavigator.startIntent(intent);
        finish();
    }

    private void showError(String text) {
        ToastUtils.showText(this, text);
        stopRecording(false);
        finish();
    }

    private void showQuitDialog() {
        if (quitDialog == null) {
            quitDialog = new ConfirmDialog(this);
            quitDialog.setMessage(ResourceManager.getInstance().getString(R.string.give_up_sing));
            quitDialog.setNegativeButton(ResourceManager.getInstance().getString(R.string.cancel), new ItemSelectListener() {
                @Override
                public void onItemSelected(DialogHandle dialog, int position) {
                    dialog.cancel();
                }
            });
            quitDialog.setPositiveButton(ResourceManager.getInstance().getString(R.string.confirm), new ItemSelectListener() {
                @Override
                public void onItemSelected(DialogHandle dialog, int position) {
                    dialog.cancel();
                    stopRecording(false);
                    finish();
                }
            });
        }
        quitDialog.show();
    }

    @Override
    public void onBackPressed() {
        if (recording) {
            showQuitDialog();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.kmusic_activity_rerecord_tv:
                stopRecording(false);
                startRecording();
                break;
            case R.id.kmusic_activity_finish_tv:
                if (recording) {
                    stopRecording(true);
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        if (recording) {
            stopRecording(false);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_POSITION:
                if (!recording) {
                    break;
                }
                playTimeText.setText(StringUtils.formatDuration((int) position));
                if (durationMillis > 0) {
                    progressBar.setProgress((int) Math.min(10000, position * 10000 / durationMillis));
                }
                lyricDrawer.updateCurrentLine(position);
                lyricView.invalidate();
                break;
            case MSG_FINISH:
                if (recording && !finished) {
                    finished = true;
                    stopRecording(true);
                }
                break;
            case MSG_ERROR:
                if (recording) {
                    showError((String) msg.obj);
                }
                break;
            default:
                break;
        }
        return true;
    }

    // PlayerCallback: called on the player thread.
    @Override
    public boolean onFinish(boolean r) {
        handler.sendEmptyMessage(MSG_FINISH);
        return true;
    }

    @Override
    public void onPosition(long pos) {
        position = pos;
        handler.sendEmptyMessage(MSG_POSITION);
    }

    @Override
    public void onPlaybackStarted() {
    }

    // AudioRecorder.RecordListener: the microphone could not be read.
    @Override
    public void onEnd() {
        Message.obtain(handler, MSG_ERROR, ResourceManager.getInstance().getString(R.string.need_permission_audio)).sendToTarget();
    }

    // RecordListener of the file writer.
    @Override
    public void onProgress(float p) {
    }

    @Override
    public void onFinished(boolean successful) {
    }

    // PlaybackListener: the accompaniment is fully decoded, so the player may end at its end.
    @Override
    public synchronized void onPlaybackFinished() {
        decoded = true;
        if (controller != null) {
            controller.setRecordingPaused(true);
        }
    }

    @Override
    public long getMillisecond() {
        return position;
    }
}
