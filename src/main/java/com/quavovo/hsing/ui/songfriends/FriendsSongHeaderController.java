/*
 * Drives a player header. It inflates a square layout, one screen width on each side, into the
 * given FrameLayout; the layout holds the background, a slideshow surface, video, lyrics, time
 * labels, a seek bar and playback buttons. Taps on the buttons and the header go through onClick
 * and handleClick to a FriendsSongHeaderListener, and button taps are debounced to one per second.
 * The caller pushes state back in through updatePlayPosition, updateProgress, updateDuration and
 * the icon and background setters. These share the duration field, which starts at 0, is filled
 * from MediaService and sets the seek bar's maximum.
 */
package com.quavovo.hsing.ui.songfriends;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.cwj.hsing.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.model.Song;
import com.quavovo.hsing.service.MediaService;
import com.quavovo.hsing.utils.BitmapUtils;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.ScreenUtils;
import com.quavovo.hsing.utils.StringUtils;
import com.quavovo.hsing.views.LyricView;
import com.quavovo.hsing.views.LyricView2;
import com.quavovo.hsing.views.PanelSurfaceView;
import com.quavovo.hsing.views.ToastUtils;
import com.quavovo.hsing.views.VideoView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;

public class FriendsSongHeaderController implements OnClickListener, OnSeekBarChangeListener{
	private Context context;
	// 用于记录点击上一曲、下一曲等时间的前一次的时间，若太快了则忽略这次点击
	private long lastClickTime; 
	
	private LinearLayout controlsLayout;
	private RelativeLayout headLayout;
	/**
	 * True after toggleControls hides controlsLayout, false once it shows it again.
	 */
	private boolean controlsHidden = false;
	private ImageView pauseButton;
	private ImageView repeatButton;
	private ImageView collectButton;
	private TextView searchingText;
	private TextView inTimeText;
	private TextView allTimeText;	
	
	private PanelSurfaceView surfaceView;
	private VideoView videoView;
	private LyricView lyricView;
	private LyricView2 lyricDrawer;
	private FriendsSongHeaderListener listener;
	/**
	 * Decoded once in setupViews. It is the default header background and the fallback when a
	 * single cached image cannot be decoded, and release recycles it.
	 */
	private Bitmap background;
	
	//拖动后的进度
	private int progress; 
	//播放的总时长
	private int duration; 
	//是否正在拖动进度条
	private boolean tracking = false;
	//进度条
	private SeekBar progressBar;

	public FriendsSongHeaderController(Context context, FrameLayout parent, long userId, 
			FriendsSongHeaderListener listener) {
		// Views are built and attached at once, and the listener is assigned only after
		// setupViews. setupViews makes no listener calls.
		this.context = context;
		setupViews(parent);
		this.listener = listener;
	}
	
	private void setupViews(FrameLayout parent) {
		background = BitmapUtils.decodeSampledBitmap(context.getResources(), R.drawable.song_friends_head_bg2, null);
		headLayout=(RelativeLayout) LayoutInflater.from(context).inflate(R.layout.frd_song_head_top_layout2, parent, false);
		// Width and height both use the screen width, which makes the header square.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ScreenUtils.getScreenWidth(HSingApplication.getInstance()),
				ScreenUtils.getScreenWidth(HSingApplication.getInstance()));
		headLayout.setLayoutParams(lp);
		// The fixed id 101 lets onClick and handleClick recognise taps on the header itself. The
		// seek bar's BELOW rule also refers to it.
		headLayout.setId(101);
		headLayout.setBackgroundDrawable(new BitmapDrawable(context.getResources(), background));
		parent.addView(headLayout);
		// Taps on the header outside the buttons arrive as id 101 and toggle the controls.
		headLayout.setOnClickListener(this);

		//增加已唱时间
		inTimeText=(TextView) headLayout.findViewById(R.id.frd_recorded_intime);
		inTimeText.setText(ResourceManager.getInstance().getString(R.string.re_start_time));
		//增加当前歌曲总共的时间
		allTimeText=(TextView) headLayout.findViewById(R.id.frd_recorded_alltime);
		allTimeText.setText(ResourceManager.getInstance().getString(R.string.re_start_time));
		
		controlsLayout=(LinearLayout) headLayout.findViewById(R.id.img_controler);
		surfaceView = (PanelSurfaceView) headLayout.findViewById(R.id.texture_view);
		videoView = (VideoView)headLayout.findViewById(R.id.video_view);
		searchingText = (TextView) headLayout.findViewById(R.id.frd_searching_tv);
		searchingText.setText(ResourceManager.getInstance().getString(R.string.searching_lyric));
		collectButton = (ImageView) headLayout.findViewById(R.id.frd_img_collect);
		collectButton.setOnClickListener(this);
		repeatButton = (ImageView) headLayout.findViewById(R.id.frd_img_re);
		repeatButton.setOnClickListener(this);
		ImageView preButton =(ImageView) headLayout.findViewById(R.id.frd_img_up);
		preButton.setOnClickListener(this);
		ImageView nextButton =(ImageView) headLayout.findViewById(R.id.frd_img_next);
		nextButton.setOnClickListener(this);
		pauseButton = (ImageView) headLayout.findViewById(R.id.frd_img_pause);
		pauseButton.setOnClickListener(this);
		
		//设置进度条
		progressBar =(SeekBar) headLayout.findViewById(R.id.frd_progtessBar);
		RelativeLayout.LayoutParams lpPb=(RelativeLayout.LayoutParams) progressBar.getLayoutParams();
		lpPb.addRule(RelativeLayout.BELOW,101);
		progressBar.setLayoutParams(lpPb);
		progressBar.bringToFront();
		progressBar.setOnSeekBarChangeListener(this);
		//歌词view
		lyricView=(LyricView) headLayout.findViewById(R.id.frd_lrc);
		// lyricDrawer is the object that draws lyricView's lyrics. Later calls configure it and
		// then invalidate lyricView to redraw.
		lyricDrawer = lyricView.getDrawer();
		// duration is still 0 here, so the total time label shows formatDuration(0) and the bar
		// maximum is 0 until updateDuration or updateProgress runs.
		lyricDrawer.setLyricMode(false);
		
		//设置总共的
		allTimeText.setText(StringUtils.formatDuration(duration));
		//设置进度条时长
		progressBar.setMax(duration);
		
	}
	
	public void loadSong(Song song) {
		// Loads lyrics by song id at the large text size, then resets the current line to 0 so
		// highlighting starts at the beginning.
		lyricDrawer.loadLyricsById(song.getSongId(), false, LyricView2.LARGE_TEXT_SIZE, song.area);
		
		lyricDrawer.setFontSizeLarge();
		lyricDrawer.updateCurrentLine(0L);
		lyricView.invalidate();
	}
	
	public void toggleControls(boolean force) {
    	// With force true the controls are always hidden; with force false each call flips their
    	// visibility. Example: hidden with force false becomes shown, and shown becomes hidden.
    	// The listener then gets the new visibility either way.
    	if (controlsHidden && force==false) {
    		controlsLayout.setVisibility(View.VISIBLE);
    		controlsHidden = false;
    	} else {
    		controlsLayout.setVisibility(View.GONE);
    		controlsHidden = true;
    	}
    	if (listener!=null) {
    		listener.onControlsVisibilityChanged(!controlsHidden);
    	}
    }
	
	public void showBackgroundImages(boolean start, ArrayList<String> bgImageList) {
		// With more than one image, the surface slideshow starts unless it is already running.
		// With exactly one image, that image becomes a static background. If start is false or the
		// list is null or empty, nothing changes.
		if (start && bgImageList != null && bgImageList.size() > 1) {
			// Returning here keeps an already running slideshow instead of restarting it.
			if (surfaceView==null || surfaceView.isRunning()) {
				return;
			}
			surfaceView.setVisibility(View.VISIBLE);
			surfaceView.setImageList(bgImageList);
			return;
		}
		if (start && bgImageList != null && bgImageList.size() == 1) {
			// A null file means the URL is not in the disk cache. In that case, or when decoding
			// fails, the default background bitmap is used.
			File file = ImageLoader.getInstance().getDiskCache().get(bgImageList.get(0));
			Bitmap bm = null;
			if (file != null) {
				try {
					bm = BitmapUtils.decodeSampledBitmap(context.getResources(), 0, new FileInputStream(file));
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			}
			if (bm == null) {
				bm = background;
			}
			if (headLayout != null) {
				headLayout.setBackgroundDrawable(new BitmapDrawable(context.getResources(), bm));
			}
			if (surfaceView != null) {
				// The surface is hidden and stopped so the static background behind it shows.
				surfaceView.setVisibility(View.GONE);
				surfaceView.stopSurfaceView();
			}
		}
	}

	public void showBackground(int backgroundId) {
		// Restores the default decoded bitmap and hides both the slideshow surface and the video
		// view.
		if (headLayout != null) {
			headLayout.setBackgroundDrawable(new BitmapDrawable(context.getResources(), background));
		}
		if (surfaceView != null) {
			surfaceView.setVisibility(View.GONE);
			surfaceView.stopSurfaceView();
		}
		if (videoView != null) {
			videoView.setVisibility(View.GONE);
		}
	}

	public void setPlayingIcon(boolean playing) {
		// When not playing, the total time label is also refreshed from the stored duration.
		if (playing) {
			pauseButton.setBackgroundResource(R.drawable.selector_frd_music_play);
		}else {
			pauseButton.setBackgroundResource(R.drawable.selector_frd_music_pause);
			// 显示歌曲总时间
			allTimeText.setText(StringUtils.formatDuration(duration));
		}
	}
	
	public void showPlayIcon() {
		pauseButton.setBackgroundResource(R.drawable.selector_frd_music_play);
	}
	
	public void updateDuration() {
		// Reads the duration from MediaService when it is available; otherwise the last stored
		// duration is reused. The secondary progress is then set to the full bar maximum.
		MediaService service = HSingApplication.getInstance().getMediaService();
		if(service != null) {
			duration = service.getDuration(true, false);
		}
		
		//设置播放时长
		if (progressBar!=null) {
			progressBar.setMax(duration);
			progressBar.setSecondaryProgress(progressBar.getMax()); 
		}
		//设置总共的
		if (allTimeText!=null) {
			allTimeText.setText(StringUtils.formatDuration(duration));
		}
	}
	
	// 总时间还未取到时顺便更新总时间
	public void updatePlayPosition(int millis, long duration) {
		// Position updates are ignored during a drag so the thumb is not pulled away from the
		// user's finger.
		if(tracking == true) {
			return;
		}
		
		if (lyricView!=null) {
			lyricDrawer.updateCurrentLine(millis + duration);
			lyricView.invalidate();
		}
		
		// 设置已唱时间
		inTimeText.setText(StringUtils.formatDuration(millis));
		// The video cover is hidden once playback reports a non-zero position.
		if (millis != 0) {
			videoView.hideCover();
		}
		// Fetches the duration the first time a non-zero position arrives while it is still 0.
		// setProgress must come after this, since the bar clamps to its maximum. Example: with max
		// 0, setProgress(1500) would stay 0, but after updateDuration sets a max of 200000 it
		// shows 1500.
		if ((millis !=0) && (this.duration==0)) {
			updateDuration();
		}
		progressBar.setProgress(millis);
	}
	
	/**
	 * 停止搜索歌词
	 */
	public void showSongLyrics(Song song, boolean cancelSearch) {
		// With cancelSearch true, lyrics load and replace the searching text. With false, both the
		// searching text and the lyrics are hidden.
		if (cancelSearch) {
			loadSong(song);
			searchingText.setVisibility(View.GONE);
			lyricView.setVisibility(View.VISIBLE);
			return;
		}
		
		searchingText.setVisibility(View.GONE);
		lyricView.setVisibility(View.GONE);
	}
	
	public void showUncollected(boolean isPanel) {
		// With isPanel true the button is deactivated and a toast is shown. With isPanel false the
		// button is set activated and no toast appears.
		if (isPanel) {
			collectButton.setActivated(false);
			ToastUtils.showTextRes(HSingApplication.getInstance(), R.string.cancel_collected);
			return;
		}
		
		collectButton.setActivated(true);
	}
	
	public void showCollected(boolean isPanel) {
		// With isPanel true the button is activated and a toast is shown. With isPanel false the
		// button is deactivated without a toast.
		if (isPanel) {
			collectButton.setActivated(true);
			ToastUtils.showTextRes(HSingApplication.getInstance(), R.string.success_collected);
			return;
		}
		
		collectButton.setActivated(false);
	}
	
	public void collectSong() {
		// Same callback as tapping the collect button, but without the click debounce.
		if (listener!=null) {
			listener.onCollect();
		}
	}
	
	public void updateProgress(long media_id, long round_id) {
		// The cache progress is treated as a percent. With duration 0 the bar uses a 0 to 100
		// scale and shows the percent directly; otherwise it is scaled to the duration. Example:
		// duration 200000 and 40 gives a secondary progress of 80000. Without a service, duration
		// keeps its value and the cache progress is 0.
		MediaService service = HSingApplication.getInstance().getMediaService();
		int procog = 0;
		if(service != null) {
			duration = service.getDuration(false, false);
			procog = service.getCacheProgress();
		}
		
		//设置播放时长
		if (progressBar!=null) {
			if (duration == 0) {
				progressBar.setMax(100);
				progressBar.setSecondaryProgress(procog); 
			}else{
				progressBar.setMax(duration);
				progressBar.setSecondaryProgress((int)(procog/100.0f*duration)); 
			}
		}
		
		//设置总共的
		if (allTimeText!=null) {
			allTimeText.setText(StringUtils.formatDuration(duration));
		}
	}
	
	public void setRepeatActivated(boolean activated) {
		repeatButton.setActivated(activated);
	}
	
	public void setCollectActivated(boolean activated) {
		collectButton.setActivated(activated);
	}
	
	public void showVideo() {
		// Shows the cover first; updatePlayPosition hides it at the first non-zero position.
		if (videoView!=null) {
			videoView.showCover();
			videoView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Returns the header to its waiting state. Lyrics become INVISIBLE while keeping their space,
	 * searching text shows, the slideshow stops and the bar clears. duration drops to 0, so the
	 * next non-zero position fetches it again.
	 */
	public void resetProgress() {
		//歌词
		if (lyricView!=null) {
			lyricView.setVisibility(View.INVISIBLE);
		}
		if (searchingText!=null) {
			searchingText.setVisibility(View.VISIBLE);
		}
		
		if (surfaceView!=null) {
			surfaceView.stopSurfaceView();
		}
		
		//进度条
		if (progressBar!=null) {
			progressBar.setProgress(0);
			progressBar.setSecondaryProgress(0); 
		}
		
		//播放时长
		duration =0;
		
		//设置已唱到的总时间text
		inTimeText.setText(StringUtils.formatDuration(duration));
	}
	
	public void release() {
		// Resets first while the views still exist, then clears the listener so no more callbacks
		// go out. The background drawable is detached before the bitmap is recycled, so the view
		// no longer draws a recycled bitmap. Later calls that use videoView or headLayout directly
		// cannot follow this.
		resetProgress();
		listener = null;
		if (videoView!=null) {
			videoView.onDetached();
			videoView=null;
		}
		if (surfaceView!=null) {
			surfaceView.release();
			surfaceView=null;
		}
		if (headLayout!=null) {
			headLayout.setBackgroundDrawable(null);
			headLayout=null;
		}
		if (background!=null) {
			background.recycle();
			background=null;
		}
	}
	
	@Override
	public void onClick(View v) {
		// Only the five buttons and header id 101 reach handleClick; other ids are ignored.
		switch (v.getId()) {
		case R.id.frd_img_collect:
		case R.id.frd_img_next:
		case R.id.frd_img_pause:
		case R.id.frd_img_re:
		case R.id.frd_img_up:
		case 101:
			handleClick(v.getId());
			break;
		default:
			break;
		}
	}
	
	public void handleClick(int id) {
		// Header taps skip the debounce. A button tap within 1000 ms of the last accepted one is
		// dropped and does not move lastClickTime. Example: a tap accepted at 5000 means a tap at
		// 5600 is dropped and one at 6100 is accepted. A lastClickTime of 0 lets the first tap
		// through.
		if(id != 101) {
			if (lastClickTime != 0 && System.currentTimeMillis()-lastClickTime<1000) {
				return;
			}else {
				lastClickTime = System.currentTimeMillis();
			}
		}
		
		switch (id) {
		case  101:
			toggleControls(false);
			break;
		case R.id.frd_img_up:   
			listener.onPrevious();
			break;
		case R.id.frd_img_next:   
			listener.onNext();
			break;
		case R.id.frd_img_pause:
			listener.onTogglePause();
			break;
		case R.id.frd_img_collect:
			listener.onCollect();
			break;
		case R.id.frd_img_re:
			// The repeat state is flipped here first, the toast and icon follow the new state, and
			// then the listener is told.
			repeatButton.setActivated(!repeatButton.isActivated());
			if (repeatButton.isActivated()) {
				ToastUtils.showTextRes(context, R.string.repeat_play_on);
				//重复播放键被点亮的图片
				repeatButton.setBackgroundResource(R.drawable.frd_re_play_click_new);
			}else {
				ToastUtils.showTextRes(context, R.string.repeat_play_off);
				//重复播放键被初始化的图片
				repeatButton.setBackgroundResource(R.drawable.frd_re_play_new);
			}
			listener.onRepeat();
			break;
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Only user drags are recorded; setProgress calls from code leave progress unchanged.
		if (fromUser) {
			this.progress = progress;
			progressBar.setProgress(progress);
		}
		
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// While this is set, updatePlayPosition returns early.
		tracking = true;
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// Sends the value recorded by onProgressChanged, then lets position updates resume.
		if (listener!=null) {
			listener.onSeekTo(progress);
		}
		tracking = false;
	}
	
	/**
	 * Callbacks to the host of the header. onSeekTo receives the seek bar value on whatever scale
	 * setMax last set.
	 */
	public interface FriendsSongHeaderListener{
		public void onControlsVisibilityChanged(boolean visible);
		public void onPrevious();
		public void onTogglePause();
		public void onNext();
		public void onSeekTo(int progress);
		public void onCollect();
		public void onRepeat();
	}
}
