/*
 * Plays back a just-recorded song, lets the user change voice-to-music offset, volumes and reverb,
 * and then compresses and saves the take. onCreate reads the song and settings from the intent,
 * builds the views, loads lyrics and starts an AudioPlayer, while a background PlaybackThread
 * posts progressUpdater every 50 ms to refresh lyrics, time and seek bar. Save and publish stop
 * the player and start an Mp3Compressor, whose progress and completion come back through
 * onProgress and onComplete as EventBus events 1001 and 1002. onEvent then writes the signed song
 * file, stores a MySong record and moves on to upload, the local record list or a tip dialog,
 * depending on publishRequested and song length.
 */
package com.quavovo.hsing.ui.recorded;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.activity.BaseWebViewActivity;
import com.quavovo.hsing.activity.BasicUmengReportActivity;
import com.quavovo.hsing.activity.LocalRecordActivity;
import com.quavovo.hsing.database.MySongStore;
import com.quavovo.hsing.dialog.ItemSelectListener;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.model.LyricObject;
import com.quavovo.hsing.model.MySong;
import com.quavovo.hsing.model.Song;
import com.quavovo.hsing.utils.ActivityNavigator;
import com.quavovo.hsing.utils.AppLogger;
import com.quavovo.hsing.utils.AppPrefs;
import com.quavovo.hsing.utils.BitmapUtils;
import com.quavovo.hsing.utils.FileUtils;
import com.quavovo.hsing.utils.Md5Util;
import com.quavovo.hsing.utils.Analytics;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.ResponseParser;
import com.quavovo.hsing.utils.ScreenUtils;
import com.quavovo.hsing.utils.ApiConfig;
import com.quavovo.hsing.utils.SignKeyUtil;
import com.quavovo.hsing.utils.StringUtils;
import com.quavovo.hsing.utils.ToolbarHelper;
import com.quavovo.hsing.utils.UserInfoManager;
import com.quavovo.hsing.utils.http.ApiClient;
import com.quavovo.hsing.utils.http.NetworkMonitor;
import com.quavovo.hsing.views.ConfirmDialog;
import com.quavovo.hsing.views.DialogHandle;
import com.quavovo.hsing.views.LyricView;
import com.quavovo.hsing.views.LyricView2;
import com.quavovo.hsing.views.MoveVoiceProgressView;
import com.quavovo.hsing.views.ProgressDialog;
import com.quavovo.hsing.views.SoundEffectView;
import com.quavovo.hsing.views.ToastUtils;

import app.audio.AudioController;
import app.audio.AudioPlayer;
import app.audio.EncodeListener;
import app.audio.FrameGate;
import app.audio.Mp3Compressor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

import org.json.JSONObject;

public class PlaybackActivity extends BasicUmengReportActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, FrameGate, EncodeListener, EventBus.EventSubscriber, LyricView2.PlaybackClock,
		SoundEffectView.SoundEffectListener, ApiClient.Callback {
	private static final String TAG = "PlaybackActivity";
	private static final int DEFAULT_AUDIO_OFFSET = 0;
	
	private LinearLayout contentLayout;

	/**
	 * Polling thread, created by startPlayThread and stopped through playThreadStopped in
	 * stopPlayThread.
	 */
	private PlaybackThread playThread = null;
	/**
	 * Volatile because PlaybackThread reads it off the UI thread; it is null whenever nothing is
	 * playing, which also ends the polling loop.
	 */
	private volatile AudioPlayer player = null;
	/**
	 * Track length in milliseconds from the player; it is the seek bar maximum and the stored
	 * songTime.
	 */
	private long duration = 0;
	/**
	 * Starts from the "isSave" extra and is set by saveRecordedFile; when true, back finishes at
	 * once with no exit prompt.
	 */
	private boolean isSaved;
	/**
	 * Set by stopPlayThread; dragging the seek bar while it is true makes onStopTrackingTouch
	 * restart playback.
	 */
	private boolean playStopped;
	private Mp3Compressor composer;
	private LinearLayout musicBg;
	private TextView currentTimeText, totalTimeText;
	private ProgressDialog progressDialog;
	private SeekBar progressBar;
	/**
	 * Set by the publish button so that the completion event 1002 goes to upload instead of the
	 * local record list.
	 */
	private boolean publishRequested = false;
	private float musicVolume = 1.0f;
	private float humanVolume = 1.0f;
	private Handler uiHandler = new Handler();
	/**
	 * Last position in milliseconds the user dragged the main seek bar to, used when the drag
	 * ends.
	 */
	private int seekProgress = 0;
	private MySong mySong;
	private Song song;
	private ImageView playButton;
	private RelativeLayout timeLayout;
	private LyricView lyricView;
	private ArrayList<LyricObject> lyricList = new ArrayList<LyricObject>();
	private TextView rerecordText, saveText, publishText;
	private ConfirmDialog exitDialog, rerecordDialog, shareTipDialog, vipDialog;
	private LyricView2 lyricDrawer;
	private RelativeLayout musicVolumeLayout, humanVolumeLayout, moveVoiceLayout;
	private SeekBar musicVolumeBar, humanVolumeBar;
	/**
	 * Taken when onCreate finishes; used as the saved file name, the lyric mark copy name and the
	 * MySong timeSpan.
	 */
	private long recordTime;
	private int mode, type;
	private Bitmap backgroundBitmap;
	/**
	 * Guards save and publish so that a second tap cannot start a second composition.
	 */
	private boolean actionInProgress = false;
	private int sampleRate;
	private int soundEffect;
	private ForegroundColorSpan orangeColorSpan, grayColorSpan;
	private Button backwardButton, forwardButton;
	private TextView moveVoiceText;
	private MoveVoiceProgressView moveVoiceView;
	/**
	 * Kept in 0..2000 in steps of 10, so 1000 means no shift; audioOffset is always voiceOffset
	 * minus 1000.
	 */
	private int voiceOffset = 1000; // audioOffset + 1000
	private int audioOffset = DEFAULT_AUDIO_OFFSET; // 音画偏移量
	private SoundEffectView soundEffectView;
	private boolean isVip;
	private int upDownKey;
	public boolean voiceAccClicked, voiceDecClicked, accVoiceClicked, originVoiceClicked ;
	/**
	 * Seek target of the previous drag; 0 means none yet, which makes the next drag reposition the
	 * lyric base line.
	 */
	private int lastSeekPosition = 0;
	/**
	 * True while the user drags the main seek bar, so progressUpdater leaves the bar where the
	 * finger is.
	 */
	private boolean seekingByUser = false;

	/**
	 * Loops while a player exists and no stop is requested, posting progressUpdater to the UI
	 * thread every 50 ms while audio is playing.
	 */
	class PlaybackThread extends Thread {
		
		@Override
		public void run() {
			// Cleared on entry so a thread started after an earlier stop runs its loop.
			playThreadStopped = false;

			while (player != null  && !playThreadStopped) {
				try {
					// Copied to a local because the UI thread may set the field to null between
					// the check and the call.
					AudioPlayer p = player;
					if (p != null && p.isPlaying()) {
						uiHandler.post(progressUpdater);
					}
					Thread.sleep(50);

				} catch (InterruptedException e) {
					// Restores the interrupt flag that InterruptedException clears, so
					// isInterrupted reports it.
					Thread.currentThread().interrupt();
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Volatile stop flag written by the UI thread in stopPlayThread and read by PlaybackThread.
	 */
	private volatile boolean playThreadStopped;
	/**
	 * Wall-clock time of the last text and seek bar refresh, used to throttle progressUpdater.
	 */
	private long lastUpdateTime;

	/**
	 * Redraws the lyrics on each 50 ms tick but updates the time text and seek bar at most once
	 * per second; for example ticks at 0, 50, …, 950 ms skip the update and the tick at 1000 ms
	 * does it.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (player != null) {
				lyricView.invalidate();
				long currentTime = System.currentTimeMillis();
				if (currentTime - lastUpdateTime >= 1000) {
					long millis = player.getPositionMs();
					currentTimeText.setText(StringUtils.formatDuration(millis));
					if(!seekingByUser){
						progressBar.setProgress((int) millis);
					}
					lastUpdateTime = currentTime;
				}
			}

		}
	};

	/**
	 * Dismisses and drops the exit and rerecord dialogs so that later calls build them again.
	 */
	public void dismissDialogs() {
		if (exitDialog != null) {
			exitDialog.dismiss();
			exitDialog = null;
		}

		if (rerecordDialog != null) {
			rerecordDialog.dismiss();
			rerecordDialog = null;
		}
	}
	
	/**
	 * Mode 0 loads lyrics by song id; any other mode shows the list passed in the intent.
	 * lyricDrawer must already be set by initViews.
	 */
	public void initLyric(){
		lyricDrawer.setClock(this);
		if (mode == 0) {
			lyricDrawer.loadLyricsById(song.getSongId(), false, LyricView2.SMALL_TEXT_SIZE,song.area);
		} else {
			lyricDrawer.setLyrics(lyricList,song.area);
		}
		lyricDrawer.updateCurrentLine(0);
		lyricDrawer.setBaseY((float) ScreenUtils.getScreenHeight(HSingApplication.getInstance()));
	}

	public void dismissAllDialogs() {
		dismissDialogs();
	}

	@Override
	protected void unregisterLogoutReceiver() {
		Analytics.reportTypedEvent("audio_play_out", "");
		Analytics.reportEvent(100102);
		if (progressDialog != null && progressDialog.isShowing()) {
			Analytics.reportTypedEvent("audip_play_wait_compos_out", "");
		}
	}

	/**
	 * Builds the exit dialog once and reuses it; the analytics events fire only when it actually
	 * appears.
	 */
	public void showExitDialog() {
		if (isFinishing()) {
			return;
		}

		if (exitDialog == null) {
			exitDialog = createExitDialog(this);
		}
		if (!exitDialog.isShowing()) {
			exitDialog.show();
			Analytics.reportTypedEvent("audio_play_exit_pop", "");
			Analytics.reportEvent(100109);
		}
	}

	@Override
	public long getMillisecond() {
		return player != null ? player.getPositionMs() : 0;
	}

	@Override
	public void onBackPressed() {
		if (isSaved) {
			finish();
		} else {
			showExitDialog();
		}
	}

	@Override
	public void onClick(View v) {
		// Play toggles pause on the current player, or builds a new one when it was stopped and
		// cleared. Save and publish stop playback before composing.
		switch (v.getId()) {
		case R.id.kmusic_activity_play_iv:
			if (player != null) {
				if (player.isPlaying()) {
					player.setPaused(true);
					playButton.setBackgroundResource(R.drawable.record_play_ic);
				} else {
					player.setPaused(false);
					playButton.setBackgroundResource(R.drawable.record_pause_ic);
				}
			} else {
				startPlayback();
			}
			break;
		case R.id.kmusic_activity_rerecord_tv:
			showRerecordDialog();
			break;
		case R.id.kmusic_activity_save_tv:
			if (!actionInProgress) {
				actionInProgress = true;
				if (player != null) {
					player.stop();
				}
				startCompose();
				Analytics.reportTypedEvent("audio_play_save_click", "");
				Analytics.reportEvent(100106);
			}
			break;
		case R.id.kmusic_activity_publish_tv:
			if (!actionInProgress) {
				actionInProgress = true;
				if (player != null) {
					player.stop();
				}
				startCompose();
				// Set after composing starts; the choice is read only when the completion event
				// 1002 is handled.
				publishRequested = true;
				Analytics.reportTypedEvent("audio_play_publish_click", "");
				Analytics.reportEvent(100108);
			}
			break;
		// Each tap shifts the voice by 10 ms, updates the slider and applies and stores the new
		// offset; each analytics event is sent once per activity.
		case R.id.activity_playback_voice_backward_btn:
			decreaseVoiceOffset();
			moveVoiceView.setProgress(voiceOffset);
			applyVoiceOffset();
			if(!voiceAccClicked){
				voiceAccClicked = true;
				Analytics.reportTypedEvent("audio_play_voice_acc", "");
			}
			break;
		case R.id.activity_playback_voice_forward_btn:
			increaseVoiceOffset();
			moveVoiceView.setProgress(voiceOffset);
			applyVoiceOffset();
			if(!voiceDecClicked){
				voiceDecClicked = true;
				Analytics.reportTypedEvent("audio_play_voice_dec", "");
			}
			break;
		}
	}

	/**
	 * Lowers voiceOffset by 10 with a floor of 0, so 5 goes to 0 rather than to -5.
	 */
	private void decreaseVoiceOffset() {
		if (voiceOffset - 10 <= 0) {
			voiceOffset = 0;
			return;
		}
		voiceOffset -= 10;
	}

	@Override
	public void onComplete() {
		EventBus.EventMessage msg = new EventBus.EventMessage(1002);
		EventBus.getInstance().post(msg);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_playback);
		// Keeps the screen on during playback.
		getWindow().getAttributes().flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;

		Intent intent = getIntent();
		song = (Song) intent.getSerializableExtra("song");
		mySong = (MySong) intent.getSerializableExtra("mySong");
		isSaved = intent.getBooleanExtra("isSave", false);
		// 44100 Hz is the default when the intent has no sample rate.
		sampleRate = intent.getIntExtra("sampleRate", 44100);
		mode = intent.getIntExtra("extra_mode", 0);
		type = intent.getIntExtra("extra_type", 0);
		lyricList = (ArrayList<LyricObject>) intent.getSerializableExtra("extra_lyric");

		ToolbarHelper.setTitleWithNavIconAndStyle(getToolbar(), this, song.getSongName(), getResources().getDrawable(R.drawable.selector_back_btn_write), backListener,
				R.style.WhiteTitleStyle);
		getToolbar().setBackgroundColor(0xffffff);
		hideToolbarLine();

		soundEffect = intent.getIntExtra("sound_effect", 0);
		upDownKey = intent.getIntExtra("updown_key", 0);
		musicVolume = intent.getFloatExtra("extra_music_volumn", 1f);
		humanVolume = intent.getFloatExtra("extra_human_volumn", 1f);
		// Offset is read before initViews, which derives voiceOffset from it; the last value the
		// user chose is kept in preferences.
		audioOffset = AppPrefs.getInstance().getInt("record_audio_offset", DEFAULT_AUDIO_OFFSET);
		
		grayColorSpan = new ForegroundColorSpan(getResources().getColor(R.color.gray));
		orangeColorSpan = new ForegroundColorSpan(getResources().getColor(R.color.orange));

		// Order matters: initLyric needs lyricDrawer from initViews, and startPlayback needs the
		// seek bar and time texts.
		initViews();
		initLyric();

		// Listens for composition progress 1001, composition done 1002 and user info change 10104.
		EventBus.getInstance().register(this, new int[]{1001, 1002, 10104});

		startPlayback();
		recordTime = System.currentTimeMillis();
	}

	@SuppressWarnings("deprecation")
    private void initViews() {
		TextView moveMusicTv = (TextView) findViewById(R.id.activity_playback_move_music_volumn_tv);
		moveMusicTv.setText(ResourceManager.getInstance().getString(R.string.music_voice));
		TextView moveHumanTv = (TextView) findViewById(R.id.activity_playback_move_human_volumn_tv);
		moveHumanTv.setText(ResourceManager.getInstance().getString(R.string.human_voice));
		
		contentLayout = (LinearLayout) findViewById(R.id.content_layout);
		// Decoded bitmap is kept in backgroundBitmap so onDestroy can recycle it.
		backgroundBitmap = BitmapUtils.decodeSampledBitmap(getResources(), R.drawable.bg_record, null);
		contentLayout.setBackgroundDrawable(new BitmapDrawable(getResources(), backgroundBitmap));
		
		soundEffectView = (SoundEffectView)findViewById(R.id.activity_playback_sound_effect_layout);
		
		soundEffectView.setBackgroundColor(0x33000000);
		// VIP status decides which sound effects soundEffectView lets the user pick.
		isVip = UserInfoManager.getInstance().getCurrentUser().isVip();
		soundEffectView.setup(isVip, soundEffect, this);
		soundEffectView.setBackgroundDrawable(null);
		
		musicBg = (LinearLayout) findViewById(R.id.music_bg);
		playButton = (ImageView) findViewById(R.id.kmusic_activity_play_iv);
		rerecordText = (TextView) findViewById(R.id.kmusic_activity_rerecord_tv);
		rerecordText.setText(ResourceManager.getInstance().getString(R.string.re_recorded));
		saveText = (TextView) findViewById(R.id.kmusic_activity_save_tv);
		saveText.setText(ResourceManager.getInstance().getString(R.string.save));

		playButton.setOnClickListener(this);
		rerecordText.setOnClickListener(this);
		saveText.setOnClickListener(this);

		// An already saved take cannot be saved again.
		if (isSaved) {
			saveText.setEnabled(false);
		}
		timeLayout = (RelativeLayout) findViewById(R.id.pl_recorded_time_layout);
		currentTimeText = (TextView) findViewById(R.id.pl_recorded_intime);
		currentTimeText.setText(ResourceManager.getInstance().getString(R.string.re_start_time));
		totalTimeText = (TextView) findViewById(R.id.pl_recorded_alltime);
		totalTimeText.setText(ResourceManager.getInstance().getString(R.string.re_start_time));
		progressBar = (SeekBar) findViewById(R.id.pl_progtessBar);
		progressBar.setOnSeekBarChangeListener(this);
		
		moveVoiceLayout = (RelativeLayout) findViewById(R.id.activity_playback_voice_move_layout);
		moveVoiceText = (TextView)findViewById(R.id.activity_playback_voice_move_tv);
		backwardButton = (Button)findViewById(R.id.activity_playback_voice_backward_btn);
		forwardButton = (Button)findViewById(R.id.activity_playback_voice_forward_btn);
		moveVoiceView = (MoveVoiceProgressView)findViewById(R.id.activity_playback_voice_move_view);
		
		moveVoiceText.setText(ResourceManager.getInstance().getString(R.string.move_voice));
		backwardButton.setOnClickListener(this);
		forwardButton.setOnClickListener(this);

		musicVolumeLayout = (RelativeLayout) findViewById(R.id.activity_playback_move_music_volumn_layout);
		musicVolumeBar = (SeekBar) findViewById(R.id.activity_playback_move_music_volumn_bar);

		humanVolumeLayout = (RelativeLayout) findViewById(R.id.activity_playback_move_human_volumn_layout);
		humanVolumeBar = (SeekBar) findViewById(R.id.activity_playback_move_human_volumn_bar);
		
		// Volume sliders work in thousandths, so a volume of 0.8 shows as progress 800;
		// onStopTrackingTouch divides by 1000 again.
		musicVolumeBar.setProgress((int)(musicVolume * 1000));
		humanVolumeBar.setProgress((int)(humanVolume * 1000));

		musicVolumeBar.setOnSeekBarChangeListener(this);
		humanVolumeBar.setOnSeekBarChangeListener(this);

		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) timeLayout.getLayoutParams();
		RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams) musicBg.getLayoutParams();
		// Shows the voice move and volume rows and places the time row and music background above
		// the voice move row.
		moveVoiceLayout.setVisibility(View.VISIBLE);
		musicVolumeLayout.setVisibility(View.VISIBLE);
		humanVolumeLayout.setVisibility(View.VISIBLE);
		lp.addRule(RelativeLayout.ABOVE, R.id.activity_playback_voice_move_layout);
		lp2.addRule(RelativeLayout.ABOVE, R.id.activity_playback_voice_move_layout);
		timeLayout.setLayoutParams(lp);
		musicBg.setLayoutParams(lp2);

		lyricView = (LyricView) findViewById(R.id.pl_lrc);
		lyricDrawer = lyricView.getDrawer();
		publishText = (TextView) findViewById(R.id.kmusic_activity_publish_tv);
		
		publishText.setText(ResourceManager.getInstance().getString(R.string.present));
		
		publishText.setOnClickListener(this);
		
		// Maps the signed offset to slider units: an audioOffset of -30 ms gives voiceOffset 970.
		voiceOffset = audioOffset + 1000;
		moveVoiceView.setInitProgress(voiceOffset);
		
		updateMoveVoiceText();
	}

	/**
	 * Raises voiceOffset by 10 with a ceiling of 2000, so 1995 goes to 2000.
	 */
	private void increaseVoiceOffset() {
		if (voiceOffset + 10 >= 2000) {
			voiceOffset = 2000;
			return;
		}
		voiceOffset += 10;
	}

	/**
	 * Converts slider units back to a signed offset, stores it in preferences for later sessions,
	 * refreshes the label and applies it to a running player.
	 */
	private void applyVoiceOffset(){
		audioOffset = voiceOffset - 1000;
		AppPrefs.getInstance().putInt("record_audio_offset", audioOffset);
		updateMoveVoiceText();
		
		if(player != null){
			player.setStartOffset(audioOffset);
		}
	}

	/**
	 * Writes appDir/music.hsing as a signed copy named after recordTime in tempDir and copies the
	 * lyric mark beside it. On success the offset controls are hidden and save is disabled, since
	 * the saved take can no longer change.
	 */
	private void saveRecordedFile() {
		isSaved = saveSongFile(ApiConfig.appDir + "/" + "music.hsing", ApiConfig.tempDir, recordTime, String.valueOf(recordTime) + ".hsing");
		copyLyricMark();
		if(isSaved){
			moveVoiceLayout.setVisibility(View.GONE);
			saveText.setEnabled(false);
		} else{
			ToastUtils.showText(HSingApplication.getInstance(), ResourceManager.getInstance().getString(R.string.save_failed));
		}
	}

	/**
	 * Copies this song's lyric mark file to tempDir under the bare recordTime name, matching the
	 * saved file's base name.
	 */
	private void copyLyricMark() {
		File lrcMarkFile = new File(FileUtils.getLyricMarkDir(), "lyric_mark_" + song.getSongId());
		File toLrcMarkFile = new File(ApiConfig.tempDir, String.valueOf(recordTime));
		FileUtils.copyFile(lrcMarkFile.getPath(), toLrcMarkFile.getPath());
	}

	/**
	 * Composes with the same offset, reverb, volumes and key as playback, so the saved file
	 * matches what was heard; this activity receives progress and completion.
	 */
	private void startCompose() {
		showProgressDialog();
		composer = new Mp3Compressor();
		composer.startCompression(song.erlo, sampleRate ,audioOffset, AudioController.reverbPresetFromIndex(soundEffect), humanVolume, musicVolume, this, upDownKey, false);
	}

	private void dismissProgressDialog() {
		if (progressDialog != null)
			progressDialog.dismiss();
	}

	/**
	 * Creates the dialog once; a reused dialog is reset to 0 so a second composition does not
	 * start at the old percentage. It cannot be cancelled, so composing runs to completion.
	 */
	private void showProgressDialog() {
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this, R.style.myProgressDialog, ResourceManager.getInstance().getString(R.string.compressing));
		}
		else {
			progressDialog.setProgress(0);
		}
		progressDialog.show();
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setCancelable(false);
	}

	private void showRerecordDialog() {
		Analytics.reportTypedEvent("audio_play_restart_click", "");
		if (rerecordDialog == null) {
			rerecordDialog = new ConfirmDialog(this);
			rerecordDialog.setGravity(Gravity.CENTER);
			rerecordDialog.setMessage(ResourceManager.getInstance().getString(R.string.sure_rerecord));
			rerecordDialog.setNegativeButton(ResourceManager.getInstance().getString(R.string.cancel), new ItemSelectListener() {
				@Override
				public void onItemSelected(DialogHandle dialog, int position) {
					dialog.cancel();
				}
			});

			rerecordDialog.setPositiveButton(ResourceManager.getInstance().getString(R.string.confirm), new ItemSelectListener() {
				// Restarts recording with the same song, effect, key, mode, type and lyrics, with
				// the rerecord flag set, and closes this screen.
				@Override
				public void onItemSelected(DialogHandle dialog, int position) {
					Intent intent = new Intent(PlaybackActivity.this, KMusicActivity.class);
					intent.putExtra("song", song);
					intent.putExtra("sound_effect", soundEffect);
					intent.putExtra("updown_key", upDownKey);
					intent.putExtra("extra_mode", mode);
					intent.putExtra("extra_type", type);
					intent.putExtra("extra_lyric", lyricList);
					intent.putExtra("extra_rerecord", true);
					dialog.cancel();
					ActivityNavigator.startIntent(intent);
					finish();
					Analytics.reportTypedEvent("audio_play_restart_confirm", "");
					Analytics.reportEvent(100107);
				}
			});
		}

		rerecordDialog.show();
	}

	@Override
	protected void onDurationReport(long report) {
		Analytics.reportCountEvent(100101, report);
	}

	@Override
	protected void onDestroy() {
		// Unregisters first so late composition events are not handled during teardown.
		EventBus.getInstance().unregister(this);
		dismissProgressDialog();
		dismissAllDialogs();
		// Clearing the player also ends the PlaybackThread loop, which exits once the field is
		// null.
		if (player != null) {
			player.stop();
			player = null;
		}

		stopPlayThread();
		dismissVipDialog();
		if(shareTipDialog != null){
			shareTipDialog.dismiss();
			shareTipDialog = null;
		}
		
		if(lyricView != null){
			lyricView.resetLyrics();
			lyricView = null;
		}
		
		if(musicBg != null){
			musicBg.setBackgroundDrawable(null);
			musicBg = null;
		}
		
		if(contentLayout != null){
			contentLayout.setBackgroundDrawable(null);
			contentLayout = null;
		}
		
		// Recycled only after both layouts dropped their backgrounds, so no view still draws the
		// bitmap.
		if(backgroundBitmap != null){
			backgroundBitmap.recycle();
			backgroundBitmap = null;
		}
		
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back without repeat finishes a saved take or asks first for an unsaved one; the event is
		// still passed on to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			if (isSaved) {
				finish();
			} else {
				showExitDialog();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Asks the thread to stop, waits up to 2 seconds and interrupts it if still running, then
	 * marks playback as stopped so a seek can restart it.
	 */
	private void stopPlayThread() {
		if( playThread == null)
			return;
		
		long startTime = System.currentTimeMillis();
		playThreadStopped = true;
		try {
			playThread.join(2000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		if (playThread.isAlive()) {
			playThread.interrupt();
			AppLogger.error(TAG, "call stop, but thread is alive");
		}

		AppLogger.info("TEST", "draw_PlayRunable free  " + (System.currentTimeMillis() - startTime));

		playThread = null;
		playStopped = true;
	}

	/**
	 * A new thread is made when none exists or the old one was interrupted.
	 */
	private void startPlayThread() {
		if (playThread == null || playThread.isInterrupted())
			playThread = new PlaybackThread();
		playThread.start();
	}

	private void startPlayback() {

		if (player != null) {
			player.stop();
		}

		player = new AudioPlayer();
		player.open(this, sampleRate, song.erlo, upDownKey);
		player.setVolume(humanVolume, musicVolume);
		player.setStartOffset(audioOffset);
		player.setReverbType(AudioController.reverbPresetFromIndex(soundEffect));
		player.play();

		startPlayThread();

		duration = player.getDuration();
		progressBar.setMax((int) duration);
		totalTimeText.setText(StringUtils.formatDuration(duration));
		playButton.setBackgroundResource(R.drawable.record_pause_ic);
		playStopped = false;
		
		lyricDrawer.updateCurrentLine(0);
		lyricDrawer.setBaseY((float) ScreenUtils.getScreenHeight(HSingApplication.getInstance()));
	}

	/**
	 * Copies oldPath into newPath/saveFileName behind a signed tag built from the user id, song
	 * id, time and an MD5 of the source's last 100 bytes, then stores a new MySong record. It
	 * returns false when the source is missing or any step throws; a source shorter than 100 bytes
	 * makes the seek negative and throws.
	 */
	public boolean saveSongFile(String oldPath, String newPath, long time, String saveFileName) {

		boolean isok = false;
		RandomAccessFile raf = null;
		FileOutputStream fos = null;
		try {
			File file = new File(oldPath);
			if (file.exists()) {
				raf = new RandomAccessFile(oldPath, "r");

				// 取文件末尾100字节计算签名摘要
				long length = raf.length();
				int md5Len = 100;
				raf.seek(length - md5Len);
				byte[] md5Datas = new byte[md5Len];
				raf.read(md5Datas);
				// Rewinds so the whole source, including the digested tail, is copied after the
				// tag.
				raf.seek(0);
				File newFile = new File(newPath);
				// Creates the target directory tree when it does not exist yet.
				if (!newFile.exists()) {
					newFile.mkdirs();
				}
				newFile = new File(newFile, saveFileName);

				fos = new FileOutputStream(newFile.getPath());
				SignKeyUtil.writeSignedTag(fos, HSingApplication.getInstance().getUid(), song.getSongId(), time,
						Md5Util.md5OfBytes(md5Datas));

				// Copies in 10 KB chunks until read returns -1 at end of file.
				byte[] bytes = new byte[10 * 1024];
				while (true) {
					int len = raf.read(bytes);
					if (len == -1) {
						break;
					} else {
						fos.write(bytes, 0, len);
					}
				}

				// Replaces mySong with a record for the new file, not yet uploaded, which onEvent
				// later hands to the upload screen.
				mySong = new MySong();
				mySong.isUpLoad = 0;
				mySong.Singer = song.getSinger();
				mySong.setSongID(song.getMusicId());
				mySong.SongName = song.getSongName();
				mySong.songTime = duration;
				mySong.timeSpan = time;
				mySong.type = this.type;
				mySong.LyricUrl = song.getLyricUrl();
				mySong.headset = song.headset;
				mySong.volume = song.volume;
				mySong.mode = mode;
				mySong.chorusId = song.mChorusId;
				mySong.desc = song.desc;

				MySongStore.getInstance(this).saveSong(mySong);
				ToastUtils.showCustom(this, getResources().getDrawable(R.drawable.ic_), null, ResourceManager.getInstance().getString(R.string.save_success));
				isok = true;
			}

		} catch (Exception e) {
			AppLogger.debug("PlaybackActivity", e.toString());
			e.printStackTrace();
		} finally {
			// Flushes and closes both streams whether or not copying succeeded.
			try {
				if (fos != null) {
					fos.flush();
					fos.close();
				}
				if (raf != null) {
					raf.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
		AppLogger.debug("PlaybackActivity", "isok  " + isok + " , mMySong " + mySong);
		return isok;
	}

	/**
	 * Builds the confirm dialog for leaving an unsaved take; yes finishes the activity, no just
	 * closes the dialog.
	 */
	private ConfirmDialog createExitDialog(Activity activity) {
		exitDialog = new ConfirmDialog(activity);
		exitDialog.setGravity(Gravity.CENTER);
		exitDialog.setTitle(ResourceManager.getInstance().getString(R.string.tip));
		exitDialog.setMessage(ResourceManager.getInstance().getString(R.string.play_back_exit_tip));
		exitDialog.setNegativeButton(ResourceManager.getInstance().getString(R.string.no), new ItemSelectListener() {
			@Override
			public void onItemSelected(DialogHandle dialog, int position) {
				dialog.cancel();
			}
		});
		exitDialog.setPositiveButton(ResourceManager.getInstance().getString(R.string.yes), new ItemSelectListener() {
			@Override
			public void onItemSelected(DialogHandle dialog, int position) {
				dialog.cancel();
				finish();
				Analytics.reportTypedEvent("audio_play_exit_confirm", "");
				Analytics.reportEvent(100110);
			}
		});
		return exitDialog;
	}

	@Override
	public void onEvent(EventBus.EventMessage msg) {
		// Events arriving while the activity is finishing are ignored.
		if(isFinishing()){
			return;
		}
		switch (msg.code) {
		case 1001:
			// 合成进度
			if (progressDialog != null && progressDialog.isShowing()) {
				// Compressor percentages are clamped so anything from 100 upward shows as 100.
				int progress = (Integer) (msg).payload;
				if (progress < 100) {
					progressDialog.setProgress(progress);
				} else {
					progressDialog.setProgress(100);
				}
			}
			break;
		case 1002:
			// 合成完成
			dismissProgressDialog();
			// Compressor is stopped before saving, once encoding has reported completion.
			if (composer != null) {
				composer.stopCompression();
			}
			saveRecordedFile();
			// A failed save ends the screen with an error toast.
			if (!isSaved) {
				ToastUtils.showText(HSingApplication.getInstance(), HSingApplication.getResString(R.string.error));
				finish();
				return;
			}
			if (publishRequested) {
				// Takes of at least 60000 ms, one minute, go straight to upload when a network is
				// present; without a network a toast is shown and the screen stays open. Shorter
				// takes get a tip dialog that opens the local record list.
				if(mySong.songTime >= 60000L){
					if (!NetworkMonitor.isNetworkConnected()) {
						ToastUtils.showText(this, ResourceManager.getInstance().getString(R.string.net_is_invalid_tip));
						return;
					}
					Intent uploadFileIntent = new Intent(this, UploadMVFileActivity.class);
					uploadFileIntent.putExtra("song", mySong);
					uploadFileIntent.putExtra("is_sync_family", 0);
					ActivityNavigator.startActivitySafely(this, uploadFileIntent);
					finish();
				}else{
					if(shareTipDialog == null){
						shareTipDialog = new ConfirmDialog(this);
						shareTipDialog.setGravity(Gravity.CENTER);
						shareTipDialog.setMessage(ResourceManager.getInstance().getString(R.string.share_works_tip));
						shareTipDialog.hideTitle();
						shareTipDialog.setCanceledOnTouchOutside(false);
						shareTipDialog.setCancelable(false);
						shareTipDialog.setPositiveButton(ResourceManager.getInstance().getString(R.string.ok), new ItemSelectListener() {
							
							@Override
							public void onItemSelected(DialogHandle dialog, int position) {
								dialog.cancel();
								Intent recordedIntent = new Intent(PlaybackActivity.this, LocalRecordActivity.class);
								startActivity(recordedIntent);
								finish();
							}
						});
					}
					shareTipDialog.show();
				}
			} else {
				startActivity(new Intent(this, LocalRecordActivity.class));
				finish();
			}
			break;
			
		case 10104:
			// 用户信息变化
			isVip = UserInfoManager.getInstance().getCurrentUser().isVip();
			soundEffectView.setVip(isVip);
			break;
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

		// Only the main seek bar records drag state; a programmatic update has fromUser false and
		// clears seekingByUser.
		if (seekBar == progressBar) {
			seekingByUser = fromUser;
			if (fromUser) {
				seekProgress = progress;
			}
		}
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// Main bar: the drag ends, stopped playback restarts and the player seeks. Volume bars:
		// the new volume is applied, with each analytics event sent once.
		if (seekBar == progressBar) {
			seekingByUser = false; // seek complete
			if (playStopped) {
				startPlayback();
				playStopped = false;
				playButton.setBackgroundResource(R.drawable.record_pause_ic);
			}
			lyricDrawer.reset();
			// On the first drag, or when dragging backward, the base line moves to a quarter of
			// the screen height, raised by the value updateCurrentLine(0) returns times the line
			// height.
			if(lastSeekPosition == 0 || seekProgress < lastSeekPosition){
				lyricDrawer.setBaseY(ScreenUtils.getScreenHeight(HSingApplication.getInstance())/4 - lyricDrawer.updateCurrentLine(0)*(lyricDrawer.getFontSize() +lyricDrawer.lineGap -1.0f));
			}

			lastSeekPosition = seekProgress;
			// Player seek takes a fraction of the track in ten-thousandths: dragging to 50000 ms
			// in a 200000 ms track gives 0.25 and seek(2500).
			float progress = (float) seekProgress / player.getDuration();
			player.seek((int) (progress * 10000));
		} else if (seekBar == musicVolumeBar) {
			musicVolume = (float) seekBar.getProgress() / 1000;
			if (player != null)
				player.setVolume(humanVolume, musicVolume);
			
			if(!accVoiceClicked){
				accVoiceClicked = true;
				Analytics.reportTypedEvent("audio_play_acc_voice", "");
			}
		} else if (seekBar == humanVolumeBar) {
			humanVolume = (float) seekBar.getProgress() / 1000;
			if (player != null)
				player.setVolume(humanVolume, musicVolume);
			if(!originVoiceClicked){
				originVoiceClicked = true;
				Analytics.reportTypedEvent("audio_play_orgin_voice", "");
			}
		}
	}

	@Override
	public void onProgress(int percent) {
		if ((percent % 2) != 0) {
			return;
		}
		EventBus.EventMessage msg = new EventBus.EventMessage(1001);
		msg.payload = percent;
		EventBus.getInstance().post(msg);
	}

	@Override
	public boolean allow(boolean isTimeout) {
		if (isTimeout && !isFinishing()) {
			runOnUiThread(new Runnable() {
				public void run() {
					stopPlayThread();

					if (player != null) {
						player.stop();
						player = null;
					}

					playButton.setBackgroundResource(R.drawable.record_play_ic);
				}
			});
		}
		return false;
	}

	@Override
	public void onSoundEffectSelected(int value, boolean isVip) {
		if (!isVip) {
			showVipEffectDialog();
		} else {
			Analytics.reportEvent(100103);
			Analytics.reportTypedEvent("audio_play_effect_type", String.valueOf(value));
			soundEffect = value;
			if (player != null) {
				player.setReverbType(AudioController.reverbPresetFromIndex(soundEffect));
			}
		}
		
		soundEffectView.selectEffect(soundEffect);
	}
	
	private void dismissVipDialog(){
		if(vipDialog != null){
			vipDialog.dismiss();
			vipDialog = null;
		}
	}

	/**
	 * Reuses one dialog but sets its message and buttons on each show; opening VIP starts a web
	 * page with the join URL.
	 */
	private void showVipEffectDialog() {
		Analytics.reportEvent(100104);
		Analytics.reportTypedEvent("audio_play_effect_needvip", "");

		if(vipDialog == null){
			vipDialog = new ConfirmDialog(this);
		}
		vipDialog.setCancelable(false);
		vipDialog.setMessage(ResourceManager.getInstance().getString(R.string.vip_effect_tip));
		vipDialog.setPositiveButton(ResourceManager.getInstance().getString(R.string.open_vip), new ItemSelectListener() {

			@Override
			public void onItemSelected(DialogHandle dialog, int which) {
				Intent intent = new Intent(PlaybackActivity.this, BaseWebViewActivity.class);
				intent.putExtra("base_webview_url", ApiConfig.joinVipUrl);
				startActivity(intent);
				vipDialog.dismiss();
				Analytics.reportEvent(100105);
				Analytics.reportTypedEvent("audio_play_effect_openvip", "");
			}
		});
		vipDialog.setNegativeButton(ResourceManager.getInstance().getString(R.string.open_vip_lastly), new ItemSelectListener() {

			@Override
			public void onItemSelected(DialogHandle dialog, int which) {
				vipDialog.dismiss();
			}
		});
		vipDialog.show();
	}

	@Override
	protected void isActivityAlive() {
		Analytics.reportTypedEvent("audio_play_access", "");
		registerLogoutReceiver();
	}

	@Override
	public void onResult(int status, String result, int errorCode, Object tag) {
		Intent uploadFileIntent = new Intent(this, UploadMVFileActivity.class);
		uploadFileIntent.putExtra("song", mySong);
		if (status == 200 && errorCode == 2) {
			try {
				JSONObject jsonObject = new JSONObject(result);
				if (ResponseParser.hasNoCode(jsonObject)) {
					JSONObject joinSuperObject = jsonObject.getJSONObject("response_data");
					int fId = Integer.valueOf(joinSuperObject.getString("fid"));
					if(fId == 0){
						uploadFileIntent.putExtra("is_sync_family",0);
					}else{
						uploadFileIntent.putExtra("is_sync_family",1);
					}
				}
				} catch (Exception e) {
					e.printStackTrace();
			}
		}
		ActivityNavigator.startActivitySafely(this, uploadFileIntent);
		finish();
	}
	
	/**
	 * Shows how far the voice is moved: below 1000 uses the forward text with 1000 minus
	 * voiceOffset, above 1000 the backward text with voiceOffset minus 1000, in orange between
	 * gray labels. For example voiceOffset 970 gives the forward text, then 30, then the ms text;
	 * exactly 1000 shows the plain move voice label.
	 */
	private void updateMoveVoiceText(){

		SpannableStringBuilder sb = new SpannableStringBuilder();
		if(voiceOffset < 1000){
			sb.append(ResourceManager.getInstance().getString(R.string.voice_forward));
			int start = sb.length();
			sb.setSpan(grayColorSpan, 0, start, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			sb.append(String.valueOf(1000 - voiceOffset));
			sb.setSpan(orangeColorSpan, start, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			start = sb.length();
			sb.append(ResourceManager.getInstance().getString(R.string.ms));
			// Unit label gets a new span of the same gray, since a span object already attached to
			// the label at the start cannot also cover this range.
			sb.setSpan(new ForegroundColorSpan(grayColorSpan.getForegroundColor()), start, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			moveVoiceText.setText(sb);
		}else if ( voiceOffset > 1000){
			sb.append(ResourceManager.getInstance().getString(R.string.voice_backward));
			int start = sb.length();
			sb.setSpan(grayColorSpan, 0, start, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			sb.append(String.valueOf(voiceOffset - 1000));
			sb.setSpan(orangeColorSpan, start, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			start = sb.length();
			sb.append(ResourceManager.getInstance().getString(R.string.ms));
			sb.setSpan(new ForegroundColorSpan(grayColorSpan.getForegroundColor()), start, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			moveVoiceText.setText(sb);
		} else{
			moveVoiceText.setText(ResourceManager.getInstance().getString(R.string.move_voice));
		}
	}
}
