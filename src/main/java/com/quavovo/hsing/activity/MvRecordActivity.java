/*
 * Runs a camera-plus-singing recording screen. It reads the song and its settings from the
 * launching intent. Mode 1 builds a chorus camera view with a small overlay video and a
 * RecordSession; any other mode builds a solo camera view with a SoloRecorder. A three-tick
 * countdown starts recording, and a background thread keeps redrawing the lyrics. Recorder
 * callbacks are turned into Messages on uiHandler, so progress, filter, encode-progress, error and
 * finish handling all run in handleMessage on the main thread. The static sharedConfig must be set
 * before launch, or onCreate finishes at once. On a normal finish every setting is forwarded to
 * MvEditActivity.
 */
package com.quavovo.hsing.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cwj.hsing.R;
import com.ixnono.magicfilter.widget.ChorousCameraView;
import com.ixnono.magicfilter.widget.FilterEventListener;
import com.ixnono.magicfilter.widget.MagicCameraView;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.listener.ActivityCallback;
import com.quavovo.hsing.dialog.FaceEffectDialog;
import com.quavovo.hsing.dialog.ItemSelectListener;
import com.quavovo.hsing.dialog.MessageDialogs;
import com.quavovo.hsing.dialog.SoundEffectDialog;
import com.quavovo.hsing.dialog.SoundKeyPopup;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.event.StateCallback;
import com.quavovo.hsing.model.LyricObject;
import com.quavovo.hsing.model.Song;
import com.quavovo.hsing.service.HSingService;
import com.quavovo.hsing.utils.AppLogger;
import com.quavovo.hsing.utils.AppPrefs;
import com.quavovo.hsing.utils.BitmapUtils;
import com.quavovo.hsing.utils.FeedbackApi;
import com.quavovo.hsing.utils.Analytics;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.ScreenUtils;
import com.quavovo.hsing.utils.ApiConfig;
import com.quavovo.hsing.utils.StringUtils;
import com.quavovo.hsing.utils.ToolbarHelper;
import com.quavovo.hsing.utils.UserInfoManager;
import com.quavovo.hsing.views.ActionMenu;
import com.quavovo.hsing.views.BaseDialog2;
import com.quavovo.hsing.views.ConfirmDialog;
import com.quavovo.hsing.views.CountdownDialog;
import com.quavovo.hsing.views.DialogHandle;
import com.quavovo.hsing.views.FaceEffectView;
import com.quavovo.hsing.views.LyricView;
import com.quavovo.hsing.views.LyricView2;
import com.quavovo.hsing.views.MvChorusVideoView;
import com.quavovo.hsing.views.ProgressDialog;
import com.quavovo.hsing.views.SoundEffectView;
import com.quavovo.hsing.views.ToastUtils;

import app.audio.AudioEngine;
import app.audio2.AudioRecorder;
import app.holder.InstanceHolder;
import app.recorder.Recorder;
import app.recorder.RecordSession;
import app.recorder.SoloRecorder;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MvRecordActivity extends BasicUmengReportActivity implements View.OnClickListener, AudioRecorder.RecordListener, Recorder.RecorderListener,
		ActivityCallback, SoundEffectView.SoundEffectListener, EventBus.EventSubscriber, CompoundButton.OnCheckedChangeListener, Handler.Callback,
		LyricView2.PlaybackClock, FilterEventListener, StateCallback, FaceEffectView.FilterSelectListener {

	/**
	 * Message codes dispatched in handleMessage. Only their distinctness matters; they are posted
	 * from recorder callbacks and from the re-record dialog.
	 */
	private static final int MSG_PROGRESS = 1;
	private static final int MSG_ERROR = 6;
	private static final int MSG_ON_FILETER_SET = 3;
	private static final int MSG_ENCODE_PROGRESS = 4;
	private static final int MSG_FINISHED = 5;

	private Song song;
	/**
	 * 1 selects the chorus camera, the chorus overlay video and RecordSession. 1 or 2 shows the
	 * chorus start button, the tip and the shadow. 0 makes setupLyricDrawer load lyrics by song id
	 * instead of taking them from the intent.
	 */
	private int mode; // Intent中的模式
	/**
	 * Filter name handed to the camera view's setFilter and forwarded to the edit screen. It comes
	 * from the intent if present, otherwise from the "key_filtre_mv" preference.
	 */
	private String faceEffect = "NaturalWhitening"; // 滤镜效果
	/**
	 * Only read from the intent and forwarded unchanged to the edit screen.
	 */
	private int filterEffect = 1; // 滤镜效果
	/**
	 * Start of the recorded range in milliseconds of song time. getMillisecond adds it to the
	 * recorder position so the lyrics follow song time.
	 */
	private long songOffset = 0;
	/**
	 * End of a clip in milliseconds. 0 means the whole song (clipMode 0); any other value selects
	 * clipMode 1.
	 */
	private long endTime = 0;
	/**
	 * Audio engine that recorder.prepare needs. onCreate finishes immediately when it is null.
	 * onDestroy clears it only while keepSharedRecorder is still true, so it survives a hand-off
	 * to the edit screen.
	 */
	public static AudioEngine sharedConfig;

	/**
	 * The countdown shows these in reverse order: third, then second, then first, one per second.
	 */
	private Bitmap countFirstBitmap; // 倒数1的图片
	private Bitmap countSecondBitmap; // 倒数2的图片
	private Bitmap countThirdBitmap; // 倒数3的图片

	/**
	 * Passed with songOffset to trimAroundLines to cut the lyrics to a chosen range. Set from the
	 * intent or from event -44.
	 */
	private int startPosition;
	private int endPosition;

	/**
	 * 0 means whole song, 1 means a clip bounded by songOffset and endTime. It decides the shown
	 * length in startCountdown, the auto-stop in onTimestamp and the re-trim on re-record.
	 */
	private int clipMode = 0;

	private RelativeLayout total_rl;
	private RelativeLayout record_rl;
	private RelativeLayout filter_rl;
	private ProgressBar progressBar; // 播放进度条
	private FaceEffectDialog filterPanel;
	private ConfirmDialog vipFilterDialog;
	private ImageView faceSwitch;

	private TextView accompanyTimeLength_tv; // 伴奏长度
	private TextView playTime_tv; // 当前播放时间
	private CheckBox playOrStopBox;
	private ImageView reRecordBtn;
	private LyricView lyricView;
	private LyricView2 lyricDrawer;
	private ImageView upDownKeyBtn;
	private SoundKeyPopup upDownKeyPopup;
	private SoundEffectDialog soundEffectDlg;

	private AnimationDrawable recordAnimation;

	private ConfirmDialog vipEffectDialog;
	private RelativeLayout lyric_rl; // 歌词布局
	/**
	 * Reset by every countdown so that the first MSG_ENCODE_PROGRESS afterwards opens the progress
	 * dialog exactly once.
	 */
	private boolean firstProgress = true; // 等待第一个进度
	/**
	 * Set when SelectLyricActivity is launched so the following onPause does not check the pause
	 * box. Cleared again in that onPause.
	 */
	private boolean launchedLyricSelect = false;
	private boolean isChorusMode = false;
	/**
	 * While true, onDestroy calls stopWriting(true) and drops sharedConfig. finishRecording sets
	 * it false just before handing over to the edit screen.
	 */
	private boolean keepSharedRecorder = true;
	/**
	 * Loop flag of the lyric draw thread. Written from the main thread by stopDrawThread and from
	 * the draw thread itself.
	 */
	public boolean drawing = true;
	/**
	 * Set by quit and re-record, so the next finishRecording only resets the progress bar instead
	 * of opening the edit screen. It clears itself there.
	 */
	private boolean isDiscarding = false;
	/**
	 * Set after event -44 enters recording, so the next isActivityAlive call returns early once.
	 */
	private boolean skipNextResume = false;
	/**
	 * Intent flag asking to record immediately. startRecordIfRequested consumes it, and
	 * isActivityAlive does nothing while it is still set.
	 */
	private boolean isRecordRequested;
	private MvChorusVideoView chorusVideo;
	private MagicCameraView magicPlayer;
	private ChorousCameraView chorousPlayer;
	/**
	 * Lyric mType that last drove the chorus overlay animation. It starts at 1 to match the shrink
	 * played when recording starts, and stops the animation from replaying on every progress tick.
	 */
	private int lastLyricType = 1;

	/**
	 * Key shift handed to recorder.setSpeed. Updated by the key popup through onValueChanged.
	 */
	private int upDownKey = 0; // 升降key
	private int soundEffect = 0; // 音效位置
	/**
	 * At most one lyric redraw thread; startDrawThread always stops the previous one first.
	 */
	private Thread drawThread = null;

	private ConfirmDialog advanceRecordDialog;

	private Timer countdownTimer;
	private int countdownStep = 0;
	private CountdownDialog countdownDialog;
	private ConfirmDialog quitDialog;
	private ConfirmDialog rerecordDialog;
	private BaseDialog2 questionDialog;
	private MessageDialogs errorDialog;

	private ProgressDialog progressDialog;

	private ArrayList<LyricObject> lyricObjects;

	private LinearLayout stopView;
	/**
	 * Main-thread handler with this activity as its Callback. It is created in onCreate before the
	 * sharedConfig check, so recorder callbacks from other threads can always post to it once the
	 * recorder exists.
	 */
	private Handler uiHandler;
	private Recorder recorder;

	private void dismissProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	/**
	 * Nulling the field makes showVipEffectDialog build a fresh dialog next time.
	 */
	private void hideVipEffectDialog() {
		if (vipEffectDialog != null) {
			vipEffectDialog.dismiss();
			vipEffectDialog = null;
		}
	}

	/**
	 * Runs on the fourth countdown tick. The timer is cancelled and nulled first, so no further
	 * ticks fire and the next countdown creates a new Timer. Then the red recording animation
	 * starts, the recorder starts at songOffset with the song's original-track flag, and the key
	 * shift is reapplied to the running recorder. In mode 1 the partner video plays from the same
	 * file path RecordSession was given, starting in its shrunk state. Finally the lyric redraw
	 * thread starts.
	 */
	private void startRecording() {
		if (countdownDialog != null) {
			countdownDialog.dismiss();
		}

		if (countdownTimer != null) {
			countdownTimer.cancel();
			countdownTimer = null;
		}

		// The animation resource has to be the background before getBackground can be cast to
		// AnimationDrawable.
		recordRedImage.setBackgroundResource(R.anim.anim_recording);
		recordAnimation = (AnimationDrawable) recordRedImage.getBackground();
		recordAnimation.start();
		if (recorder != null) {
			recorder.startRecording(songOffset, song.hasOrig());
			applyUpDownKey();
		}
		if (mode == 1 && chorusVideo != null) {
			String filePath = ApiConfig.rootPath + song.getSongId() + ".hsing";
			chorusVideo.setPlayPath(filePath);
			chorusVideo.startPlayback();
			chorusVideo.playShrinkAnimation();
		}
		startDrawThread();
	}

	private void readIntentExtras() {
		// Runs before super.onCreate. With no intent, every field keeps its default value.
		Intent intent = getIntent();
		if (intent == null) {
			return;
		}

		// The key spellings, such as "extra_song_offect", must match both the senders and the
		// extras that finishRecording puts for the edit screen.
		song = (Song) intent.getSerializableExtra("extra_song");
		mode = intent.getIntExtra("extra_mode", 0);
		soundEffect = intent.getIntExtra("extra_sound_effect", 0);
		upDownKey = intent.getIntExtra("extra_up_down_key", 0);
		filterEffect = intent.getIntExtra("extra_filter_effect", 1);
		if (intent.hasExtra("extra_face_effect")) {
			faceEffect = intent.getStringExtra("extra_face_effect");
		} else {
			// Without an explicit face effect, the last saved filter preference is used, falling
			// back to "NaturalWhitening".
			faceEffect = AppPrefs.getInstance().getString("key_filtre_mv", "NaturalWhitening");
		}
		songOffset = intent.getLongExtra("extra_song_offect", 0);
		endTime = intent.getLongExtra("extra_end_time", 0);
		startPosition = intent.getIntExtra("extra_start_position", 0);
		endPosition = intent.getIntExtra("extra_end_position", 0);
		isRecordRequested = intent.getBooleanExtra("extra_is_record", false);

		isChorusMode = (mode == 1);

		// Unchecked cast. This stays null when the extra is absent.
		lyricObjects = (ArrayList<LyricObject>) intent.getSerializableExtra("extra_lyric");
	}

	private void initBackground() {
		total_rl = (RelativeLayout) findViewById(R.id.total_rl);
		// A sampled decode keeps the background bitmap small. onDestroy detaches it from total_rl.
		Bitmap backgroundBitmap = BitmapUtils.decodeSampledBitmap(getResources(), R.drawable.bg_record, null);
		total_rl.setBackgroundDrawable(new BitmapDrawable(this.getResources(), backgroundBitmap));
	}

	/**
	 * Sets up the pre-recording panel. Modes 1 and 2 show only the chorus start button and the
	 * chorus tip. Other modes show the sixty-second option instead. The whole-song text is
	 * clickable in every mode. All labels come from ResourceManager rather than the layout.
	 */
	private void initRecordButtons() {
		filter_rl = (RelativeLayout) findViewById(R.id.filter_rl);
		RelativeLayout record_a_minute_rl = (RelativeLayout) findViewById(R.id.mv_solo_rl);
		RelativeLayout start_chorus_rl = (RelativeLayout) findViewById(R.id.mv_chorus_rl);

		TextView record_long_tv = (TextView) findViewById(R.id.record_long_tv);
		record_long_tv.setText(ResourceManager.getInstance().getString(R.string.mv_record_all_song));
		TextView record_a_minute_tv = (TextView) findViewById(R.id.record_a_minute_tv);
		record_a_minute_tv.setText(ResourceManager.getInstance().getString(R.string.mv_record_sixty_second));
		TextView chorusRecordTv = (TextView) findViewById(R.id.start_chorus_tv);
		chorusRecordTv.setText(ResourceManager.getInstance().getString(R.string.start_recording));
		TextView mvChorusRecordTip = (TextView) findViewById(R.id.mv_chorus_tip);
		mvChorusRecordTip.setText(ResourceManager.getInstance().getString(R.string.mv_chorus_tip));

		record_long_tv.setOnClickListener(this);
		record_a_minute_tv.setOnClickListener(this);
		chorusRecordTv.setOnClickListener(this);

		// For the song whose id is 52794, the sixty-second option text is hidden.
		if (song.getSongId() == 52794) {
			record_a_minute_tv.setVisibility(View.GONE);
		}

		if (mode == 1 || mode == 2) {
			record_a_minute_rl.setVisibility(View.GONE);
			start_chorus_rl.setVisibility(View.VISIBLE);
			mvChorusRecordTip.setVisibility(View.VISIBLE);
		} else {
			record_a_minute_rl.setVisibility(View.VISIBLE);
			start_chorus_rl.setVisibility(View.GONE);
			mvChorusRecordTip.setVisibility(View.GONE);
		}
	}

	/**
	 * Called at start-up and again on re-record, so the full lyric list is restored before any
	 * clip trimming is reapplied. In mode 0 it loads lyrics by id and copies them into
	 * lyricObjects, so the same list goes to SelectLyricActivity and the edit screen. Then it
	 * rewinds the drawer to time 0, anchors it at the screen height and sets the compact font and
	 * a scale of 4.
	 */
	private void setupLyricDrawer() {
		if (mode == 0) {
			lyricDrawer.loadLyricsById(song.getSongId(), false, LyricView2.SMALL_TEXT_SIZE, song.area);
			lyricObjects.clear();
			lyricObjects.addAll(lyricDrawer.getLyricList());
		} else {
			if (lyricObjects != null) {
				lyricDrawer.setLyrics(lyricObjects, song.area);
			}
		}

		lyricDrawer.updateCurrentLine(0L);
		lyricDrawer.setBaseY((float) ScreenUtils.getScreenHeight());
		lyricDrawer.setFontSizeCompact();
		lyricDrawer.setScale(4.0f);
	}

	private void initLyricView() {
		// The lyric panel stays hidden until enterRecordingView shows it.
		lyric_rl = (RelativeLayout) findViewById(R.id.lyric_rl);
		lyric_rl.setVisibility(View.GONE); // 歌词布局

		progressBar = (ProgressBar) findViewById(R.id.kmusic_activity_record_progressbar); // 录制进度条
		accompanyTimeLength_tv = (TextView) findViewById(R.id.kmusic_activity_accompany_time_length_tv); // 总时间
		playTime_tv = (TextView) findViewById(R.id.kmusic_activity_play_time_tv); // 播放时间
		// Assigned here because startRecording needs it for the red recording animation.
		recordRedImage = (ImageView) findViewById(R.id.kmusic_activity_record_red_ic); // 录音红点

		lyricView = (LyricView) findViewById(R.id.lyric_view);

		// The drawer's clock is this activity, so line highlighting follows getMillisecond.
		lyricView.setVisibleRange(0, 2);
		lyricDrawer = lyricView.getDrawer();
		lyricDrawer.setClock(this);

		setupLyricDrawer();
	}

	/**
	 * Must run after initCameraLayout: it hands the filter panel's delegate to whichever camera
	 * view that method created. The sound-effect and filter dialogs receive the current user's VIP
	 * status at construction.
	 */
	private void initControlViews() {
		record_rl = (RelativeLayout) findViewById(R.id.record_rl);
		record_rl.setVisibility(View.GONE);
		reRecordBtn = (ImageView) findViewById(R.id.kmusic_activity_rerecord_iv); // 重录
		ImageView recordDoneBtn = (ImageView) findViewById(R.id.kmusic_activity_record_done_iv); // 完成
		upDownKeyBtn = (ImageView) findViewById(R.id.kmusic_activity_updown_key_iv); // 升降key
		ImageView soundEffectBtn = (ImageView) findViewById(R.id.kmusic_activity_sound_effect_iv); // 音效
		stopView = (LinearLayout) findViewById(R.id.stop_view);
		stopView.setOnClickListener(this);
		TextView stopTv = (TextView) findViewById(R.id.stop_tv);
		stopTv.setText(ResourceManager.getInstance().getString(R.string.continue_recorded));
		stopTv.setOnClickListener(this);

		playOrStopBox = (CheckBox) findViewById(R.id.activity_record_play_or_stop); // 播放
		playOrStopBox.setOnCheckedChangeListener(this);

		// Re-record stays disabled until the recorder reports onReady, which attaches this
		// activity as the click listener.
		reRecordBtn.setOnClickListener(null);
		recordDoneBtn.setOnClickListener(this); // 点击完成,跳转到保存页面
		upDownKeyBtn.setOnClickListener(this); // 点击升降key
		soundEffectBtn.setOnClickListener(this); // 点击音效

		soundEffectDlg = new SoundEffectDialog(this, soundEffect, this, UserInfoManager.getInstance().getCurrentUser().isVip());
		upDownKeyPopup = new SoundKeyPopup(this, upDownKey, this);
		filterPanel = new FaceEffectDialog(this);
		filterPanel.setEffect(faceEffect, this, UserInfoManager.getInstance().getCurrentUser().isVip());
		filterPanel.setEffectType(0);

		if (isChorusMode) {
			chorousPlayer.setDelegate(filterPanel.getFilterDelegate());
		} else {
			magicPlayer.setDelegate(filterPanel.getFilterDelegate());
		}
	}

	private ImageView recordRedImage;

	/**
	 * The toolbar is made fully transparent (alpha 0) and padding-free so it overlays the camera
	 * preview. The title falls back to empty when there is no song.
	 */
	private void initActionBar() {
		if (song != null) {
			ToolbarHelper.setTitleWithNavIconAndStyle(getToolbar(), this, song.getSongName(), getResources().getDrawable(R.drawable.selector_back_btn_write),
					backListener, R.style.WhiteTitleStyle);
		} else {
			ToolbarHelper.setTitleWithNavIconAndStyle(getToolbar(), this, "", getResources().getDrawable(R.drawable.selector_back_btn_write),
					backListener, R.style.WhiteTitleStyle);
		}
		getToolbar().setBackgroundColor(0x00FFFFFF);
		getToolbar().setPadding(0, 0, 0, 0);
		hideToolbarLine();
	}

	/**
	 * Makes the preview square at screen width. The chorus overlay gets a quarter of the width,
	 * and the shadow is 4/3 of the width tall, shifted up by a sixth. On a 1080-pixel-wide screen
	 * that is a 1080x1080 window, a 270x270 overlay, and a 1440-pixel shadow with a -180 top
	 * margin. Exactly one camera view is created and added, chosen by isChorusMode.
	 */
	private void initCameraLayout() {
		FrameLayout windowLayout = (FrameLayout) findViewById(R.id.window_rl);
		((RelativeLayout.LayoutParams) windowLayout.getLayoutParams()).height = ScreenUtils.getScreenWidth();
		windowLayout.requestLayout();

		RelativeLayout cameraLayout = (RelativeLayout) windowLayout.findViewById(R.id.camera_rl);
		((FrameLayout.LayoutParams) cameraLayout.getLayoutParams()).height = ScreenUtils.getScreenWidth();
		cameraLayout.requestLayout();

		chorusVideo = (MvChorusVideoView) windowLayout.findViewById(R.id.mv_chorus_video_layout);
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) chorusVideo.getLayoutParams();
		params.width = ScreenUtils.getScreenWidth() / 4;
		params.height = ScreenUtils.getScreenWidth() / 4;
		chorusVideo.setLayoutParams(params);
		chorusVideo.requestLayout();

		if (isChorusMode) {
			chorousPlayer = new ChorousCameraView(this);
			RelativeLayout.LayoutParams cameraParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			chorousPlayer.setLayoutParams(cameraParams);
			chorousPlayer.requestLayout();
			cameraLayout.addView(chorousPlayer);
			chorusVideo.setVisibility(View.VISIBLE);
		} else {
			magicPlayer = new MagicCameraView(this);
			magicPlayer.setType(0);
			RelativeLayout.LayoutParams cameraParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			magicPlayer.setLayoutParams(cameraParams);
			magicPlayer.requestLayout();

			cameraLayout.addView(magicPlayer);
			chorusVideo.setVisibility(View.INVISIBLE);
		}

		LinearLayout shadowView = (LinearLayout) windowLayout.findViewById(R.id.shadow_view);
		if (mode == 1 || mode == 2) {
			shadowView.setVisibility(View.VISIBLE);
		} else {
			shadowView.setVisibility(View.GONE);
		}

		ImageView cameraSwitch = (ImageView) findViewById(R.id.camera_switch_iv);
		cameraSwitch.setOnClickListener(this);
		faceSwitch = (ImageView) findViewById(R.id.face_switch_iv);
		faceSwitch.setOnClickListener(this);
		FrameLayout.LayoutParams shadowParams = (FrameLayout.LayoutParams) shadowView.getLayoutParams();
		shadowParams.height = ScreenUtils.getScreenWidth() * 4/3;
		shadowParams.topMargin = -ScreenUtils.getScreenWidth()/6;
		shadowView.requestLayout();
	}

	/**
	 * Builds the recorder matching the camera view made in initCameraLayout. The chorus session
	 * gets the partner file path. Both recorder types receive this activity as both listeners, and
	 * the camera view reports filter events here. prepare relies on sharedConfig, which onCreate
	 * has already checked for null.
	 */
	private void initRecorder() {
		if (isChorusMode) {
			String filePath = ApiConfig.rootPath + song.getSongId() + ".hsing";
			recorder = new RecordSession(chorousPlayer, filePath, this, this);
			chorousPlayer.setFilterEvent(this);
		} else {
			recorder = new SoloRecorder(magicPlayer, this, this);
			magicPlayer.setFilterEvent(this);
		}

		recorder.prepare(sharedConfig);
	}

	/**
	 * Consumes the intent's record request once. With an endTime the lyrics are trimmed and the
	 * clip length is shown. For example, songOffset 30000 and endTime 90000 display a 60000 ms
	 * length.
	 */
	private void startRecordIfRequested() {
		if (!isRecordRequested) {
			return;
		}

		isRecordRequested = false;
		if (endTime == 0) {
			clipMode = 0;
		} else {
			clipMode = 1;
			lyricDrawer.trimAroundLines(songOffset, startPosition, endPosition);
			accompanyTimeLength_tv.setText(StringUtils.formatDuration(endTime - songOffset));
		}
		enterRecordingView();
	}

	/**
	 * Does nothing until a recorder exists.
	 */
	private void applyUpDownKey() {
		if (recorder != null) {
			recorder.setSpeed(upDownKey);
		}
	}

	/**
	 * Built once and reused. "Yes" marks the session as discarded so a late finish report does not
	 * open the edit screen. It then unmutes and stops writing with true, and nulls the recorder so
	 * onDestroy does not stop it a second time before the activity finishes.
	 */
	private void showQuitDialog() {
		if (quitDialog == null) {
			quitDialog = new ConfirmDialog(this);
			quitDialog.setGravity(Gravity.CENTER);
			quitDialog.setMessage(ResourceManager.getInstance().getString(R.string.quite_recorded));
			quitDialog.setNegativeButton(ResourceManager.getInstance().getString(R.string.no), new ItemSelectListener() {
				@Override
				public void onItemSelected(DialogHandle dialog, int position) {
					dialog.cancel();
				}
			});
			quitDialog.setPositiveButton(ResourceManager.getInstance().getString(R.string.yes), new ItemSelectListener() {
				@Override
				public void onItemSelected(DialogHandle dialog, int position) {
					dialog.cancel();
					isDiscarding = true;
					if (recorder != null) {
						recorder.setMuted(false);
						recorder.stopWriting(true);
						recorder = null;
					}
					finish();
					// A visible filter_rl means the user is still on the setup panel rather than
					// recording.
					if (filter_rl == null || filter_rl.getVisibility() == View.VISIBLE) {
						// 退出滤镜
						Analytics.reportEvent(100100);
					} else {
						Analytics.reportEvent(100091);
					}
				}
			});
		}
		quitDialog.show();

		// 当前为非滤镜模式页面，点击返回事件
		if (filter_rl != null && filter_rl.getVisibility() != View.VISIBLE) {
			Analytics.reportEvent(100090);
		}
	}

	/**
	 * Confirms ending the recording early. isDiscarding stays false here, so a finish reported
	 * after release leads to the edit screen.
	 */
	private void showAdvanceDialog() {
		if (advanceRecordDialog == null) {
			advanceRecordDialog = new ConfirmDialog(this);
			advanceRecordDialog.setGravity(Gravity.CENTER);
			advanceRecordDialog.setTitle(ResourceManager.getInstance().getString(R.string.tip));
			advanceRecordDialog.setMessage(ResourceManager.getInstance().getString(R.string.advance_recorded));
			advanceRecordDialog.setNegativeButton(ResourceManager.getInstance().getString(R.string.no), new ItemSelectListener() {
				@Override
				public void onItemSelected(DialogHandle dialog, int position) {
					dialog.cancel();
				}
			});
			advanceRecordDialog.setPositiveButton(ResourceManager.getInstance().getString(R.string.yes), new ItemSelectListener() {
				@Override
				public void onItemSelected(DialogHandle dialog, int position) {
					dialog.cancel();
					if (recorder != null) {
						recorder.release(false, false);
						Analytics.reportEvent(100089);
					}
				}
			});
		}
		advanceRecordDialog.show();
	}

	/**
	 * Five feedback reasons followed by Cancel at position 5. A reason is sent with type position
	 * + 1, so the first item sends 1 and the fifth sends 5.
	 */
	private void showQuestionDialog() {
		if (questionDialog == null) {
			List<ActionMenu.ActionMenuItem> items = new ArrayList<ActionMenu.ActionMenuItem>();
			items.add(new ActionMenu.ActionMenuItem(ResourceManager.getInstance().getString(R.string.accomany_wrong), false, 0));
			items.add(new ActionMenu.ActionMenuItem(ResourceManager.getInstance().getString(R.string.accomany_bad), false, 0));
			items.add(new ActionMenu.ActionMenuItem(ResourceManager.getInstance().getString(R.string.lrc_not_ayn), false, 0));
			items.add(new ActionMenu.ActionMenuItem(ResourceManager.getInstance().getString(R.string.lrc_wrong), false, 0));
			items.add(new ActionMenu.ActionMenuItem(ResourceManager.getInstance().getString(R.string.lrc_too_small), false, 0));
			items.add(new ActionMenu.ActionMenuItem(ResourceManager.getInstance().getString(R.string.cancel), false, -1));

			questionDialog = ActionMenu.create(this, items, new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
					if (position != 5) {
						FeedbackApi.submitFeedback(position + 1, song.SongId);
					}
					questionDialog.dismiss();
				}
			});
		}

		questionDialog.show();
	}

	/**
	 * A reused dialog is reset to 0 before showing. It cannot be dismissed by touch or back while
	 * encoding.
	 */
	private void showProgressDialog() {
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this, R.style.myProgressDialog, ResourceManager.getInstance().getString(R.string.filter_encoding));
		} else {
			progressDialog.setProgress(0);
		}
		progressDialog.show();
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setCancelable(false);
	}

	/**
	 * On confirm, the session is marked as discarded so the finish caused by release is ignored.
	 * Re-record stays disabled until the next onReady. The recorder is released only if it had
	 * started. The lyrics are reloaded and re-trimmed in clip mode, the countdown restarts, and
	 * the filter is reapplied 50 ms later through MSG_ON_FILETER_SET.
	 */
	private void showRerecordDialog() {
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
				@Override
				public void onItemSelected(DialogHandle dialog, int position) {
					isDiscarding = true;
					reRecordBtn.setOnClickListener(null);
					if (recorder != null && recorder.isStarted()) {
						recorder.release(true, false);
					}
					setupLyricDrawer();
					if (clipMode == 1) {
						lyricDrawer.trimAroundLines(songOffset, startPosition, endPosition);
					}
					startCountdown();
					dialog.cancel();
					if (advanceRecordDialog != null) {
						advanceRecordDialog.dismiss();
					}
					uiHandler.sendEmptyMessageDelayed(MSG_ON_FILETER_SET, 50);
				}
			});
		}
		rerecordDialog.show();
	}

	/**
	 * The dialog object is reused, but both buttons are rebound on every call. Both buttons
	 * reselect the previous soundEffect, because onSoundEffectSelected does not store a non-VIP
	 * choice. Checking playOrStopBox pauses recording through onCheckedChanged before the VIP web
	 * page opens. "Later" unchecks it, which resumes recording.
	 */
	private void showVipEffectDialog() {
		if (vipEffectDialog == null) {
			vipEffectDialog = new ConfirmDialog(this);
		}

		vipEffectDialog.setCancelable(false);
		vipEffectDialog.setMessage(ResourceManager.getInstance().getString(R.string.vip_effect_tip));
		vipEffectDialog.setPositiveButton(ResourceManager.getInstance().getString(R.string.open_vip), new ItemSelectListener() {
			@Override
			public void onItemSelected(DialogHandle dialog, int position) {
				playOrStopBox.setChecked(true);

				Intent intent = new Intent(MvRecordActivity.this, BaseWebViewActivity.class);
				intent.putExtra("base_webview_url", ApiConfig.joinVipUrl);
				startActivity(intent);
				soundEffectDlg.selectEffect(soundEffect);
				vipEffectDialog.dismiss();

				// 点击“开通VIP”
				Analytics.reportEvent(100088);
			}
		});
		vipEffectDialog.setNegativeButton(ResourceManager.getInstance().getString(R.string.open_vip_lastly), new ItemSelectListener() {
			@Override
			public void onItemSelected(DialogHandle dialog, int position) {
				playOrStopBox.setChecked(false);
				soundEffectDlg.selectEffect(soundEffect);
				vipEffectDialog.dismiss();
			}
		});

		vipEffectDialog.show();
		// 音效，弹出开通VIP提示框
		Analytics.reportEvent(100087);
	}

	/**
	 * Face-filter twin of showVipEffectDialog. Both buttons push the current faceEffect back into
	 * the panel, because the non-VIP choice was never stored. They pause or resume through
	 * playOrStopBox the same way.
	 */
	private void showFilterAntiDialog() {
		if (vipFilterDialog == null) {
			vipFilterDialog = new ConfirmDialog(this);
		}
		vipFilterDialog.setCancelable(false);
		vipFilterDialog.setMessage(ResourceManager.getInstance().getString(R.string.vip_face_effect_tip));
		vipFilterDialog.setPositiveButton(ResourceManager.getInstance().getString(R.string.open_vip), new ItemSelectListener() {
			@Override
			public void onItemSelected(DialogHandle dialog, int position) {
				playOrStopBox.setChecked(true);

				Intent intent = new Intent(MvRecordActivity.this, BaseWebViewActivity.class);
				intent.putExtra("base_webview_url", ApiConfig.joinVipUrl);
				startActivity(intent);
				filterPanel.applyFilter(faceEffect);
				vipFilterDialog.dismiss();

				// 滤镜，弹出开通VIP提示框之后，开通VIP
				Analytics.reportEvent(100099);
			}
		});
		vipFilterDialog.setNegativeButton(ResourceManager.getInstance().getString(R.string.open_vip_lastly), new ItemSelectListener() {
			@Override
			public void onItemSelected(DialogHandle dialog, int position) {
				playOrStopBox.setChecked(false);
				filterPanel.applyFilter(faceEffect);
				vipFilterDialog.dismiss();
			}
		});

		vipFilterDialog.show();

		// 滤镜，弹出了开通VIP提示框
		Analytics.reportEvent(100098);
	}

	// 3秒倒数
	private void startCountdown() {
		// Resets the progress display and stops the red animation so a re-record starts from a
		// clean state.
		progressBar.setProgress(0);
		playTime_tv.setText("00:00");
		if (recordAnimation != null) {
			recordAnimation.stop();
		}

		if (recorder != null) {
			// The recorder is opened before the countdown so its duration is available just below.
			recorder.open();
		}

		if (clipMode == 0) {
			long duration = 0;
			if (recorder != null) {
				// getDuration is multiplied by 1000, so it is treated as seconds and shown in
				// milliseconds.
				duration = recorder.getDuration() * 1000L;
			}

			accompanyTimeLength_tv.setText(StringUtils.formatDuration(duration));
		}
		if (countdownTimer == null) {
			countdownTimer = new Timer();
		}
		if (countdownDialog == null) {
			countdownDialog = new CountdownDialog(this, R.style.myDialog);
		}
		countdownDialog.setTitle(null);
		countdownDialog.setCancelable(false);
		countdownDialog.setCanceledOnTouchOutside(false);
		Window window = countdownDialog.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.gravity = Gravity.CENTER;
		window.setAttributes(lp);
		countdownDialog.show();

		// Each countdown restarts at step 0. Steps 1 to 3 swap the digit images, and step 4 starts
		// recording, about three seconds after the dialog appears.
		countdownStep = 0;
		firstProgress = true; // 等待第一个进度
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Ticks are run on the UI thread. A tick that arrives after onDestroy has
						// nulled the dialog, or while finishing, is dropped.
						if (countdownDialog == null || isFinishing()) {
							return;
						}
						countdownStep++;
						switch (countdownStep) {
						case 1:
							countdownDialog.getImageView().setImageBitmap(countThirdBitmap);
							break;
						case 2:
							countdownDialog.getImageView().setImageBitmap(countSecondBitmap);
							break;
						case 3:
							countdownDialog.getImageView().setImageBitmap(countFirstBitmap);
							break;
						case 4:
							startRecording();
							break;
						}
					}
				});
			}
		};
		// The first tick fires immediately, then one every 1000 ms.
		countdownTimer.schedule(task, 0, 1000);
	}

	/**
	 * @Description 开启线程
	 */
	private void startDrawThread() {
		stopDrawThread();

		drawThread = new Thread(new Runnable() {
			@Override
			public void run() {
				drawing = true;
				try {
					while (drawing && !Thread.currentThread().isInterrupted()) {
						lyricView.postInvalidate();
						Thread.sleep(50);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
					Thread.currentThread().interrupt();
				}
			}
		});
		drawThread.start();
	}

	/**
	 * Switches from the setup panel to the recording panel and starts the countdown. In modes 1
	 * and 2 the toolbar gets a two-line title whose red and purple ranges come from integer
	 * resources, so they can follow each translation of the string.
	 */
	private void enterRecordingView() {
		registerLogoutReceiver();
		faceSwitch.setVisibility(View.GONE);
		filter_rl.setVisibility(View.GONE);
		record_rl.setVisibility(View.VISIBLE);
		lyric_rl.setVisibility(View.VISIBLE);
		findViewById(R.id.icn_top_shadow).setVisibility(View.GONE);
		startCountdown();

		if (mode == 1 || mode == 2) {
			SpannableString title = new SpannableString(ResourceManager.getInstance().getString(R.string.you_need_sing_red_purple_part));
			title.setSpan(new TextAppearanceSpan(this, R.style.RedText), ResourceManager.getInstance().getInteger(R.integer.mv_chorus_title_red_start),
					ResourceManager.getInstance().getInteger(R.integer.mv_chorus_title_red_end), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			title.setSpan(
					new TextAppearanceSpan(this, R.style.PurpleText),
					ResourceManager.getInstance().getInteger(R.integer.mv_chorus_title_purple_start),
					ResourceManager.getInstance().getInteger(R.integer.mv_chorus_title_purple_end),
					Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

			View titleView = ToolbarHelper.createTwoLineTitle(getToolbar(), song.getSongName(), title);

			ToolbarHelper.setCustomTitleView(getToolbar(), this, titleView, getResources().getDrawable(R.drawable.selector_ab_back_btn), backListener);

		}
	}

	/**
	 * Clearing the flag and interrupting lets a sleeping thread exit at once instead of after its
	 * 50 ms sleep.
	 */
	private void stopDrawThread() {
		if (drawThread == null) {
			return;
		}

		drawing = false;
		if (drawThread.isAlive()) {
			drawThread.interrupt();
		}
		drawThread = null;
	}

	/**
	 * Order matters. The camera layout must exist before initControlViews hands over the filter
	 * delegate. initRecordButtons and the later steps read song and mode from the intent.
	 */
	private void initView() {
		initActionBar();
		initBackground();
		initCameraLayout();

		initRecordButtons();

		initLyricView();

		initControlViews();
		// 初始化倒计时图片
		countFirstBitmap = BitmapUtils.decodeSampledBitmap(getResources(), R.drawable.count_music_1, null);
		countSecondBitmap = BitmapUtils.decodeSampledBitmap(getResources(), R.drawable.count_music_2, null);
		countThirdBitmap = BitmapUtils.decodeSampledBitmap(getResources(), R.drawable.count_music_3, null);

		((TextView) findViewById(R.id.kmusic_activity_inrecord)).setText(ResourceManager.getInstance().getString(R.string.in_record));
		((TextView) findViewById(R.id.tv_re_play)).setText(ResourceManager.getInstance().getString(R.string.re_play));
		((TextView) findViewById(R.id.kmusic_activity_sound_effect_tv)).setText(ResourceManager.getInstance().getString(R.string.sound_effect));
		((TextView) findViewById(R.id.tv_rise_reduce_key)).setText(ResourceManager.getInstance().getString(R.string.rise_reduce_key));
		((TextView) findViewById(R.id.tv_stop)).setText(ResourceManager.getInstance().getString(R.string.stop));
	}

	/**
	 * Returns early once after event -44 and while a record request is still pending. On the setup
	 * panel it only reports an analytics event; on the recording panel it registers the logout
	 * receiver.
	 */
	@Override
	protected void isActivityAlive() {
		if (skipNextResume) {
			skipNextResume = false;
			return;
		}
		if (isRecordRequested) {
			return;
		}
		if (filter_rl == null || filter_rl.getVisibility() == View.VISIBLE) {
			Analytics.reportEvent(100093);
		} else {
			registerLogoutReceiver();
		}
	}

	/**
	 * Here it only reports an analytics event, chosen by whether the setup panel is visible.
	 */
	@Override
	protected void unregisterLogoutReceiver() {
		if (filter_rl == null || filter_rl.getVisibility() == View.VISIBLE) {
			Analytics.reportEvent(100094);
		} else {
			Analytics.reportEvent(100084);
		}
	}

	/**
	 * Clock for the lyric drawer. It adds the recorder position to songOffset, so position 5000
	 * with offset 30000 highlights song time 35000. Returns 0 before a recorder exists or after it
	 * was dropped.
	 */
	@Override
	public long getMillisecond() {
		if (recorder == null) {
			return 0;
		}
		return recorder.getPosition() + songOffset;
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Runs on the main thread. Every case is fed by a callback below or by the re-record
		// dialog.
		switch (msg.what) {
		case MSG_PROGRESS: // 更新一些录制的数据
			Bundle data = (Bundle) msg.obj;
			if (data != null) {
				// offset is in milliseconds and duration is in seconds, as posted by onTimestamp.
				long position = data.getLong("offset");
				long duration = data.getLong("duration");
				String playTimeStr = StringUtils.formatDuration(position);
				StringUtils.formatDuration(duration * 1000);
				playTime_tv.setText(playTimeStr); // 设置播放时间
				if (duration != 0) {
					// The bar's scale is 0 to 10000, the value set on finish. Position 30000 with
					// a 120-second duration gives 30000*10000/120/1000 = 2500, a quarter. The
					// duration check avoids dividing by zero.
					progressBar.setProgress((int) (position * 10000 / duration / 1000)); // 设置进度
				}
				// When the current chorus lyric changes type, type 2 expands the partner overlay
				// and any other type shrinks it. Both record the type so each change animates only
				// once.
				if (isChorusMode) {
					LyricObject lyricObject = lyricDrawer.getCurrentLyric();
					if (lyricObject != null && lastLyricType != lyricObject.mType) {
						if (chorusVideo != null && lyricDrawer.isChorusLyric) {
							if (lyricObject.mType == 2) {
								lastLyricType = 2;
								chorusVideo.playExpandAnimation();
							} else {
								lastLyricType = 1;
								chorusVideo.playShrinkAnimation();
							}
						}
					}
				}
			}
			break;
		case MSG_ON_FILETER_SET:
			if (isChorusMode) {
				chorousPlayer.setFilter(faceEffect);
			} else {
				magicPlayer.setFilter(faceEffect);
			}
			break;
		case MSG_ENCODE_PROGRESS:
			// firstProgress was reset by the countdown, so the dialog opens on the first encode
			// report of each take.
			if (firstProgress) {
				showProgressDialog();
				firstProgress = false;
			}
			if (progressDialog != null && progressDialog.isShowing()) {
				data = (Bundle) msg.obj;
				int progress = data.getInt("progress");
				progressDialog.setProgress(progress);
			}
			break;
		case MSG_FINISHED:
			data = (Bundle) msg.obj;
			// The flag is passed along, but only isDiscarding and isFinishing decide what
			// finishRecording does.
			finishRecording(data.getBoolean("finish"));
			break;
		case MSG_ERROR:
			showError((String) msg.obj);
			break;
		}

		// false tells the Handler the message was not fully consumed. Every case has already acted
		// on it.
		return false;
	}

	// 当前页面点击返回
	@Override
	public void onBackPressed() {
		showQuitDialog();
	}

	/**
	 * Checked means paused. Many places pause or resume recording simply by setting this box.
	 */
	@Override
	public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
		setRecordingPaused(isChecked);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.kmusic_activity_updown_key_iv: // 升降key
			int handleSpacing = ScreenUtils.dipToPx(this, 24);
			int handleHeight = ScreenUtils.dipToPx(this, 121.33f);
			int handleTop = ScreenUtils.dipToPx(this, 2.67f);
			// The popup is placed above the button by shifting it up by its handle spacing, height
			// and top inset (24 + 121.33 + 2.67 dp) and left by 6.33 dp.
			upDownKeyPopup.showAsDropDown(upDownKeyBtn, -ScreenUtils.dipToPx(this, 6.33f), -(handleSpacing + handleHeight + handleTop));
			break;
		case R.id.kmusic_activity_sound_effect_iv: // 音效
			if (soundEffectDlg != null) {
				soundEffectDlg.show();
			}
			// 显示音效设置
			Analytics.reportEvent(100086);
			break;
		case R.id.kmusic_activity_rerecord_iv: // 重录
			showRerecordDialog();
			break;
		case R.id.kmusic_activity_record_done_iv: // 完成（跳到编辑页面）
			showAdvanceDialog();
			break;
		case R.id.camera_switch_iv: // 摄像头切换
			if (isChorusMode) {
				if (chorousPlayer != null) {
					chorousPlayer.switchCamera();
				}
			} else {
				if (magicPlayer != null) {
					magicPlayer.switchCamera();
				}
			}
			// MV，切换摄像头
			Analytics.reportEvent(100085);
			break;
		case R.id.face_switch_iv: // 滤镜切换
			if (filterPanel != null) {
				filterPanel.show();
			}
			// MV，显示滤镜列表
			Analytics.reportEvent(100097);
			break;
		// Every path into recording first detaches the re-record listener, which onReady attaches
		// again.
		case R.id.record_long_tv: // 整首录制
			reRecordBtn.setOnClickListener(null);
			enterRecordingView();
			Analytics.reportEvent(100096);
			break;
		case R.id.record_a_minute_tv: // 选择歌词
			reRecordBtn.setOnClickListener(null);
			// The lyric list goes along so the selector works on the same lines. A chosen range is
			// handled by onEvent code -44, which then enters recording.
			Intent intent = new Intent(this, SelectLyricActivity.class);
			intent.putExtra("extra_song", song);
			intent.putExtra("extra_lyric", lyricObjects);
			startActivity(intent);
			launchedLyricSelect = true;
			Analytics.reportEvent(100095);
			break;
		case R.id.start_chorus_tv:
			reRecordBtn.setOnClickListener(null);
			enterRecordingView();
			break;
		case R.id.stop_tv://停止按钮
			playOrStopBox.setChecked(false);
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Intent extras are read before super.onCreate, so song and mode are already set when
		// base-class code runs.
		readIntentExtras();

		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().getAttributes().flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
		setContentView(R.layout.activity_mv_record);
		// Code 10104 refreshes VIP state and -44 delivers a lyric range. The other registered code
		// has no case in onEvent.
		final int eventTypes[] = {10104, -30, -44};
		EventBus.getInstance().register(this, eventTypes);

		// 初始化主线程handler
		uiHandler = new Handler(this);
		HSingService service = HSingApplication.getInstance().getHSingService();
		if (service != null) {
			service.addActivityCallback(this);
		}

		// Check state
		if (sharedConfig == null) {
			finish();
			return;
		}

		initView();
		initRecorder();
		startRecordIfRequested();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_question2, menu);

		MenuItem item1 = menu.findItem(R.id.menu_question);
		item1.setTitle(ResourceManager.getInstance().getString(R.string.question));
		return true;
	}

	@Override
	protected void onDestroy() {
		// Teardown releases dialogs and timers and stops the recorder. A recorder still held here
		// is stopped with keepSharedRecorder, which is false only after a hand-off to the edit
		// screen.
		super.onDestroy();
		EventBus.getInstance().unregister(this);

		HSingService service = HSingApplication.getInstance().getHSingService();
		if (service != null) {
			service.removeActivityCallback(this);
		}

		if (uiHandler != null) {
			// Drops pending progress and filter messages so none run against released views.
			uiHandler.removeCallbacksAndMessages(null);
		}
		stopDrawThread();

		// 释放背景图片
		if (total_rl != null) {
			total_rl.setBackgroundDrawable(null);
			total_rl = null;
		}

		if (upDownKeyPopup != null) {
			upDownKeyPopup.dismiss();
			upDownKeyPopup = null;
		}

		if (soundEffectDlg != null) {
			soundEffectDlg.dismiss();
			soundEffectDlg = null;
		}

		if (countdownTimer != null) {
			countdownTimer.cancel();
			countdownTimer = null;
		}

		if (countdownDialog != null) {
			countdownDialog.getImageView().setImageBitmap(null);
			countdownDialog.dismiss();
			countdownDialog = null;
		}

		hideVipEffectDialog();

		if (vipFilterDialog != null) {
			vipFilterDialog.dismiss();
			vipFilterDialog = null;
		}

		if (recordAnimation != null) {
			recordAnimation.stop();
		}

		if (recorder != null) {
			recorder.setMuted(false);
			recorder.stopWriting(keepSharedRecorder);
			recorder = null;
		}

		if (quitDialog != null) {
			quitDialog.dismiss();
			quitDialog = null;
		}

		if (rerecordDialog != null) {
			rerecordDialog.dismiss();
			rerecordDialog = null;
		}

		if (advanceRecordDialog != null) {
			advanceRecordDialog.dismiss();
			advanceRecordDialog = null;
		}

		if (questionDialog != null) {
			questionDialog.dismiss();
			questionDialog = null;
		}

		if (errorDialog != null) {
			errorDialog.dismiss();
			errorDialog = null;
		}

		// Cleared on every destroy, whether the session was discarded or handed on.
		InstanceHolder.set(null);

		// The engine is dropped only when nothing was handed on. After finishRecording it stays
		// for the next screen.
		if (keepSharedRecorder) {
			sharedConfig = null;
		}

		if (filterPanel != null) {
			filterPanel.dismiss();
			filterPanel = null;
		}
		// Only the solo camera view is explicitly released here.
		if (magicPlayer != null) {
			magicPlayer.releaseCamera();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_question) { // 点击问号按钮
			showQuestionDialog();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (isChorusMode) {
			if (chorousPlayer != null) {
				chorousPlayer.onPause();
			}
		} else {
			if (magicPlayer != null) {
				magicPlayer.onPause();
			}
		}
		if (recorder != null) {
			recorder.pause();
		}
		if (playOrStopBox != null && !launchedLyricSelect) {
			playOrStopBox.setChecked(true);
		}

		if (launchedLyricSelect) {
			launchedLyricSelect = false;
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		if (song.getDownloadState() != 2) {
			startDrawThread();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (isChorusMode) {
			if (chorousPlayer != null) {
				chorousPlayer.onResume();
			}
		} else {
			if (magicPlayer != null) {
				magicPlayer.onResume();
			}
		}
		if (recorder != null && playOrStopBox.isChecked() == false) {
			recorder.resume();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		stopDrawThread();
	}

	/**
	 * Any earlier error dialog is replaced. Closing the new one finishes the activity. If no
	 * dialog could be created, a toast is shown and the activity finishes straight away.
	 */
	private void showError(String text) {
		if (errorDialog != null) {
			errorDialog.dismiss();
			errorDialog = null;
		}
		errorDialog = MessageDialogs.showMessage(this, text);
		if (errorDialog != null) {
			errorDialog.setPositiveButton(ResourceManager.getInstance().getString(R.string.i_know), new ItemSelectListener() {
				@Override
				public void onItemSelected(DialogHandle dialog, int position) {
					dialog.dismiss();
					MvRecordActivity.this.finish();
				}
			});
			errorDialog.show();
		} else {
			ToastUtils.showText(this, text);
			finish();
		}
	}

	/**
	 * Pauses or resumes the recorder and, in chorus mode, the partner video together. The stop
	 * overlay is not shown while finishing, because pauses also arrive during teardown.
	 */
	private void setRecordingPaused(boolean paused) {
		if (recorder == null) {
			return;
		}
		if (paused) {
			recorder.pause();
			if (chorusVideo != null && isChorusMode) {
				chorusVideo.pausePlayback();
			}
			if (!isFinishing()) {
				stopView.setVisibility(View.VISIBLE);
			}
		} else {
			recorder.resume();
			if (chorusVideo != null && isChorusMode) {
				chorusVideo.startPlayback();
			}
			stopView.setVisibility(View.GONE);
		}
	}

	/**
	 * A discarded take only resets the bar. A finishing activity does nothing. Otherwise the bar
	 * is filled, the recorder is muted, and headset state and music volume are stored on the song.
	 * Every setting and the lyric list go to MvEditActivity. keepSharedRecorder is cleared before
	 * finish so onDestroy keeps the shared engine.
	 */
	private void finishRecording(boolean finish) {
		if (chorusVideo != null && isChorusMode) {
			chorusVideo.stopPlayback();
		}
		if (isDiscarding) {
			isDiscarding = false;
			if (progressBar != null) {
				progressBar.setProgress(0);
			}
			return;
		}

		if (isFinishing()) {
			return;
		}

		dismissProgress();
		if (progressBar != null) {
			progressBar.setProgress(10000);
		}
		if (recorder != null) {
			recorder.setMuted(true);
		}

		Intent intent = new Intent(this, MvEditActivity.class);
		AudioManager mAudioManager = (AudioManager) HSingApplication.getInstance().getSystemService(Context.AUDIO_SERVICE);
		song.headset = mAudioManager.isWiredHeadsetOn() ? 1 : 0;
		song.volume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		intent.putExtra("extra_song", song);
		intent.putExtra("extra_mode", mode);
		intent.putExtra("extra_up_down_key", upDownKey);
		intent.putExtra("extra_sound_effect", soundEffect);
		intent.putExtra("extra_filter_effect", filterEffect);
		intent.putExtra("extra_face_effect", faceEffect);
		intent.putExtra("extra_song_offect", songOffset);
		intent.putExtra("extra_end_time", endTime);
		intent.putExtra("extra_start_position", startPosition);
		intent.putExtra("extra_end_position", endPosition);
		if (lyricObjects != null) {
			intent.putExtra("extra_lyric", lyricObjects);
		}
		startActivity(intent);

		keepSharedRecorder = false;
		finish();
	}

	@Override
	protected void onDurationReport(long duration) {
		if (filter_rl == null || filter_rl.getVisibility() == View.VISIBLE) {
			return;
		}
		Analytics.reportCountEvent(100083, duration);
	}

	@Override
	public void onFinished(boolean result) {
		final Bundle data = new Bundle();
		data.putBoolean("finish", result);
		Message msg = Message.obtain(uiHandler, MSG_FINISHED, data);
		msg.sendToTarget();
		if (result) {
			Analytics.reportEvent(100092);
		}
	}

	@Override
	public void onValueChanged(int upDown) {
		upDownKey = upDown;
		applyUpDownKey();
	}

	@Override
	public void onFirstFrame() {
		AppLogger.debug("onSetFilter", "onSetFilter isMainThread : " + (Looper.getMainLooper().getThread() == Thread.currentThread()));
		uiHandler.sendEmptyMessageDelayed(MSG_ON_FILETER_SET, 50);
	}

	@Override
	public void onEnd() {
		AppLogger.info("TEST", "this is micException。。。");
		Message.obtain(uiHandler, MSG_ERROR, ResourceManager.getInstance().getString(R.string.need_permission_audio)).sendToTarget();
	}

	@Override
	public void onReady() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (reRecordBtn != null) {
					reRecordBtn.setOnClickListener(MvRecordActivity.this);
				}
			}
		});
	}

	@Override
	public void onSoundEffectSelected(int effect, boolean vip) {
		if (!vip) {
			showVipEffectDialog();
		} else {
			soundEffect = effect;
		}
		soundEffectDlg.selectEffect(soundEffect);
	}

	@Override
	public void onVolume(float volume) {
		Bundle data = new Bundle();
		data.putInt("progress", (int) (volume * 100));
		Message msg = Message.obtain(uiHandler, MSG_ENCODE_PROGRESS, data);
		msg.sendToTarget();
	}

	@Override
	public void onEvent(EventBus.EventMessage event) {
		if (isFinishing()) {
			return;
		}

		switch (event.code) {
		case 10104:
			soundEffectDlg.setVip(UserInfoManager.getInstance().getCurrentUser().isVip());
			filterPanel.setFaceEffectVisible(UserInfoManager.getInstance().getCurrentUser().isVip());
			break;
		case -44:
			songOffset = (Long) event.payloadH;
			endTime = (Long) event.payloadI;
			startPosition = (Integer) event.data;
			endPosition = (Integer) event.extra;

			if (endTime == 0) {
				clipMode = 0;
			} else {
				clipMode = 1;
				lyricDrawer.trimAroundLines(songOffset, startPosition, endPosition);
				accompanyTimeLength_tv.setText(StringUtils.formatDuration(endTime - songOffset));
			}
			skipNextResume = true;
			enterRecordingView();
			break;
		}
	}

	@Override
	public void onCameraOpenFailed() {
		AppLogger.info("TEST", "this is onOpenCameraError。。。");
		Message.obtain(uiHandler, MSG_ERROR, ResourceManager.getInstance().getString(R.string.need_permission_camera)).sendToTarget();
	}

	@Override
	public void onTimestamp(long timestamp, long duration) {
		if (clipMode == 1) {
			duration = (endTime - songOffset) / 1000;
			if (timestamp >= duration * 1000 + 1000) {
				if (recorder != null) {
					recorder.release(false, false);
				}
				return;
			}
		}
		if (uiHandler != null) {
			Bundle data = new Bundle();
			data.putLong("offset", timestamp);
			data.putLong("duration", duration);
			Message msg = Message.obtain(uiHandler, MSG_PROGRESS, data);
			msg.sendToTarget();
		}
	}

	@Override
	public void onState(boolean grab, boolean toast) {
		if (recorder != null) {
			recorder.pause();
		}

		if (playOrStopBox != null) {
			playOrStopBox.setChecked(true);
		}
	}

	@Override
	public void onFilterSelected(String filterName, boolean vip) {
		if (!vip) {
			showFilterAntiDialog();
		} else if (!faceEffect.equals(filterName)) {
			faceEffect = filterName;
			filterPanel.applyFilter(faceEffect);
			if (isChorusMode) {
				chorousPlayer.setFilter(faceEffect);
			} else {
				magicPlayer.setFilter(faceEffect);
			}
		}
	}
}
