/*
 * Plays the works behind a playlist of song ids, one at a time, through IjkMediaPlayer for streams
 * or MediaPlayerProxy for files on disk, and serves clients through a binder, broadcast actions
 * and a music notification. Moving through the list (playNext, playPrevious, loadCurrentItem)
 * fetches an item from SongCache, which comes back through onSongInfo, and then setCurrentItem,
 * prepareSong, syncPlaybackState, playCurrentSong and playUrl run in that order. The player then
 * reaches onPrepared, which seeks and starts it, and a ProgressThread posts ticks to the handler
 * that become SongStateListener.onProgress calls. currentItem, playIndex, paused, seekPosition,
 * fileSuffix and playingLocalFile are shared by all these steps. onStartCommand must have run
 * first, because it creates the handler and the playlist that the playback path uses.
 */
package com.quavovo.hsing.service;

import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.widget.Toast;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.event.ResponseCallback;
import com.quavovo.hsing.listener.ResultListener;
import com.quavovo.hsing.model.Song;
import com.quavovo.hsing.model.SongFriendsCircleItem;
import com.quavovo.hsing.ui.songfriends.FriendsSongActivity;
import com.quavovo.hsing.ui.songfriends.ListenReporter;
import com.quavovo.hsing.utils.ActivityNavigator;
import com.quavovo.hsing.utils.Analytics;
import com.quavovo.hsing.utils.AppLogger;
import com.quavovo.hsing.utils.MediaPlayerProxy;
import com.quavovo.hsing.utils.NotificationHelper;
import com.quavovo.hsing.utils.PairKey;
import com.quavovo.hsing.utils.ScreenUtils;
import com.quavovo.hsing.utils.ApiConfig;
import com.quavovo.hsing.utils.SongCache;
import com.quavovo.hsing.utils.http.DownloadManager;
import com.quavovo.hsing.utils.http.FileDownloader;
import com.quavovo.hsing.utils.http.NetworkMonitor;
import com.quavovo.hsing.utils.http.SpeedReporter;
import com.quavovo.hsing.views.ToastUtils;

import com.danikula.videocache.CacheListener;
import com.danikula.videocache.HttpProxyCacheServer;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * The service is itself the callback for image loads, downloads, handler messages, SongCache
 * lookups, proxy cache progress, network responses and player events, so all of these land on the
 * state below.
 */
public class MediaService extends Service implements ResultListener, ImageLoadingListener, FileDownloader.DownloadListener, Handler.Callback, SongCache.SongInfoCallback, CacheListener, ResponseCallback, IMediaPlayer.OnPreparedListener, IMediaPlayer.OnCompletionListener {

	/**
	 * Stays 0 until the first onStartCommand, which uses it to run its one-time setup only once.
	 */
	private int startId = 0 ;

	/**
	 * Song ids in play order; playIndex points at the current one, and onSongInfo ignores any id
	 * that is not at that index.
	 */
	private ArrayList<Integer> playlist ;
	private int playIndex = 0 ;
	/**
	 * +1 after playNext and -1 after playPrevious; setPlayIndex adds it to playIndex.
	 */
	private int playStep = 0 ;

	/**
	 * Every music notification update is skipped while this is false.
	 */
	private boolean showCover = false ;

	private IMediaPlayer mediaPlayer ;
	private SpeedReporter downloadTask ;
	/**
	 * Chooses the player type in initMediaPlayer; it also becomes true once the proxy reports the
	 * whole file cached.
	 */
	private boolean playingLocalFile = false ;

	private Surface surface = null ;

	private SongFriendsCircleItem currentItem ;
	/** 正在播放歌曲id */
	private int playingSongId = 0;
	/**
	 * Set by togglePause, setPaused and the pause broadcast; while true, onPrepared does not start
	 * the player and syncPlaybackState only reports the state.
	 */
	private boolean paused = false ;
	private boolean ready = false ;
	/**
	 * Becomes true only when the lyric download with the current lyricRequestTime succeeds (see
	 * onFinished).
	 */
	private boolean downloadDone = false ;

	private Bitmap coverBitmap ;
	private int cacheProgress ;
	private long cachedBytes ;
	private long totalBytes ;

	private String fileSuffix; 	// .hsing/.mv
	/**
	 * Where onPrepared seeks before starting: 0 for a fresh start, otherwise the position kept by
	 * playUrl, seekTo or setSeekPosition.
	 */
	private long seekPosition = 0 ;

	/**
	 * Created in onStartCommand and set to null in onDestroy; the player, progress and retry paths
	 * post their messages to it.
	 */
	private Handler handler ;

	/**
	 * Posts a what=3 tick about once a second while the player is playing; handleMessage turns
	 * each tick into onProgress calls. It reads mediaPlayer from its own thread, and any exception
	 * ends the loop.
	 */
	private class ProgressThread extends Thread {
		@Override
		public void run() {
			progressRunning = true ;
			// The song id is captured once at start, so ticks keep carrying it; once currentItem
			// changes to another song, this thread stops posting and handleMessage drops its
			// ticks.
			int songId;
			if (currentItem == null) {
				songId = 0;
			} else {
				songId = currentItem.mSong.getSongId();
			}
			while (progressRunning && !Thread.currentThread().isInterrupted()) {
				try {
					if (mediaPlayer.isPlaying() && handler != null) {
						if (currentItem != null) {
							if(songId == currentItem.mSong.getSongId()){
								Message.obtain(handler, 3, songId, 0).sendToTarget();
							}
						} else {
							Message.obtain(handler, 3, songId, 0).sendToTarget();
                        }
					}
					// stopProgressThread's interrupt breaks this sleep, so the thread ends without
					// waiting out the full second.
					Thread.sleep(1000) ;
				} catch (InterruptedException e) {
					progressRunning = false ;
				} catch (IllegalStateException e) {
					progressRunning = false ;
				} catch (Exception e) {
					progressRunning = false ;
					e.printStackTrace();
				}
			}
		}
	}

	private boolean progressRunning ;
	private ProgressThread progressThread ;

	/**
	 * Returns when a live thread is already running, so repeated calls from onPrepared and
	 * onSeekComplete do not start a second ticker.
	 */
	public void startProgressThread() {
		if (progressRunning && progressThread.isAlive()) {
			return ;
		}
		progressThread = new ProgressThread() ;
		progressThread.start() ;
	}

	/**
	 * Clears the flag, waits up to 500 ms for the loop to see it, then interrupts a thread still
	 * sleeping.
	 */
	public void stopProgressThread() {
		progressRunning = false ;
		if(progressThread == null) {
			return ;
		}
		try {
			progressThread.join(500) ;
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		if (progressThread.isAlive()){
			progressThread.interrupt();
		}
	}

	/**
	 * Used for tag 3 (previous) results; it notifies onPreviousItem and then prepares the item
	 * through setCurrentItem.
	 */
	private void applyNewItem(final SongFriendsCircleItem item) {
		currentItem = item ;
		if (listeners != null) {
			for(SongStateListener l: listeners) {
				l.onPreviousItem(currentItem);
			}
		}
		setCurrentItem(currentItem);
	}

	/**
	 * Used for tag 2 (next) results; it notifies onNextItem before preparing, so listeners see the
	 * item before playback starts.
	 */
	private void applyRepeatItem(final SongFriendsCircleItem item) {
		currentItem = item ;
		if (listeners != null) {
			for(SongStateListener l: listeners) {
				l.onNextItem(item);
			}
		}
		setCurrentItem(item);
	}

	/**
	 * Used for tag 1 results from loadCurrentItem; it notifies onCurrentItem and then prepares the
	 * item.
	 */
	private void applyNewSong(final SongFriendsCircleItem item) {
		currentItem = item ;
		if (listeners != null) {
			for(SongStateListener l: listeners) {
				l.onCurrentItem(currentItem);
			}
		}
		setCurrentItem(currentItem);
	}

	/**
	 * The time of the latest lyric request, which also serves as its DownloadManager request id;
	 * prepareSong cancels the old id before issuing a new one.
	 */
	private long lyricRequestTime ;
	private ArrayList<SongStateListener> listeners ;

	public static interface SongStateListener {
		public void onProgress(int currentPosition) ;
		public void onCurrentItem(SongFriendsCircleItem item) ;
		public void onPreviousItem(SongFriendsCircleItem item) ;
		public void onNextItem(SongFriendsCircleItem item) ;
		public void onStopped() ;
		public void onPauseChanged(boolean paused) ;
		public void onCompleted() ;
	}

	/**
	 * Receives the download progress of the current song and the finish of its lyric download, and
	 * holds at most one listener at a time.
	 */
	public static interface PlaybackListener {
		public void onProgress(long songId, long cachedBytes, long totalBytes, String path) ;
		public void onFinished(long songId, boolean ok) ;
	}

	private PlaybackListener playbackListener ;

	public void setPlaybackListener(PlaybackListener l) {
		playbackListener = l ;
	}

	/**
	 * Clears the listener only when it is the one that was set, so an older listener cannot remove
	 * a newer one.
	 */
	public void removePlaybackListener(PlaybackListener l) {
		if (playbackListener == l) {
			playbackListener = null ;
		}
	}

	/**
	 * The surface is kept so playUrl can attach it again after the player is reset or replaced.
	 */
	public void onSurfaceTextureAvailable(SurfaceTexture texture) {
		surface = new Surface(texture);
		mediaPlayer.setSurface(surface);
	}

	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface0) {
		surface = null ;
		mediaPlayer.setSurface(null);
		return true;
	}

    /**
     * When paused, the prepared player is left not started, but unmuted and with the progress
     * thread, so that a resume's start() plays it as onSeekComplete would. playingSongId is recorded
     * so syncPlaybackState can tell a resume of the same song from a new one.
     */
    @Override
    public void onPrepared(IMediaPlayer mp) {

        if (paused) {
            mediaPlayer.setVolume(1.0f, 1.0f);
            startProgressThread();
            return;
        }
        if (currentItem != null) {
            playingSongId = currentItem.mSong.getSongId();
        } else {
            playingSongId = 0;
        }
        Log.i("TEST", "onPrepared");

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                // Marks the seek as the start-up seek, so only it starts playback in the listener
                // below.
                seekingToStart = true;
                mediaPlayer.seekTo(seekPosition);
                Log.i("TEST", "onPrepared seekTo");
            }
        },300);

        // playback starts, unmuted, only once the player sits at seekPosition (the beginning on a
        // fresh start, else the kept position)
        mediaPlayer.setOnSeekCompleteListener(new IMediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(IMediaPlayer mp) {
                if (seekingToStart) {
                    Log.i("TEST", "onPrepared onSeekComplete " + mediaPlayer.getCurrentPosition());
                    // A 10 ms tolerance past seekPosition counts as arrived; any later position seeks
                    // again, so start() and the progress thread wait until the player lands there.
                    if (mediaPlayer.getCurrentPosition() <= seekPosition + 10) {
                        seekingToStart = false;
                        mediaPlayer.setVolume(1.0f, 1.0f);
                        mediaPlayer.start();
                        startProgressThread();
                    } else {
                        mediaPlayer.seekTo(seekPosition);
                    }
                }
            }
        });

        // A listen report (message 1, with song id and owner uid) is queued only when playback
        // starts from the beginning and the work belongs to another uid; playNext and playPrevious
        // remove these messages if they are still pending.
        if (seekPosition == 0) {
            if (currentItem != null && currentItem.mUid != HSingApplication.getInstance().getUid()) {
                handler.sendMessage(Message.obtain(handler, 1, currentItem.mSong.getSongId(), currentItem.mUid));
                handler.sendMessage(Message.obtain(handler, 2));
            }
        }

        if (listeners != null) {
            for (SongStateListener listener : listeners) {
                listener.onPauseChanged(false);
            }
        }

        // Switches the notification to the pause icon, now that the song is about to play.
        if (showCover && currentItem != null) {
            NotificationHelper.showMusicNotification(coverBitmap, currentItem.mUserInfo.nick, currentItem.mSong.getSongName(), R.drawable.frd_pause);
        }
    }

	/**
	 * stopPlayback runs first, so the progress thread is ended and listeners get onStopped before
	 * the player is released.
	 */
	private void releasePlayer() {
		stopPlayback();
		if (mediaPlayer != null) {
			mediaPlayer.release();
		}
	}

	/**
	 * Creates the list on first use and ignores a listener that is already registered, so each
	 * listener gets each callback once.
	 */
	public void addListener(SongStateListener listener) {
		if (listeners == null) {
			listeners = new ArrayList<SongStateListener>() ;
		}
		if (listeners.contains(listener)) {
			return ;
		}
		listeners.add(listener);
	}

	public void removeListener(SongStateListener listener) {
		if (listeners == null) {
			return ;
		}
		listeners.remove(listener);
	}

	private boolean looping;

	/**
	 * Maps the notification's broadcast actions to service calls; onStartCommand registers it with
	 * a filter for the five actions.
	 */
	public static class MusicReceiver extends BroadcastReceiver {
		public static final String ACTION_PAUSE_OR_RESUME = ApiConfig.appName + "_action_pause_or_resume";
		public static final String ACTION_PAUSE = ApiConfig.appName + "_action_pause";
		public static final String ACTION_NEXT = ApiConfig.appName + "_action_next";
		public static final String ACTION_STOP = ApiConfig.appName + "_action_stop";
		public static final String ACTION_START_ACTIVITY = ApiConfig.appName + "_action_start_activity";
		public static final String ACTION_CLOSE_MUSIC = ACTION_STOP;
		public static final String ACTION_PAUSE_MUSIC = ACTION_PAUSE;
		/**
		 * A weak reference does not keep the service reachable; onReceive does nothing once it has
		 * been cleared.
		 */
		private WeakReference<MediaService> serviceRef ;
		public MusicReceiver(MediaService service) {
			serviceRef = new WeakReference<MediaService>(service);
		}
		@Override
		public void onReceive(Context context, Intent intent) {
			if (serviceRef == null) {
				return ;
			}
			MediaService service = serviceRef.get() ;
			if (service == null) {
				return ;
			}
			String action = intent.getAction() ;
			if (action.equals(ACTION_PAUSE_OR_RESUME)) {
				service.togglePause();
			} else if (action.equals(ACTION_PAUSE)) {
				// Pauses the player, records the paused state so later prepares don't auto-start,
				// and removes the music notification.
				service.pauseOrResume(true) ;
				service.setPaused(true);
				NotificationHelper.cancelNotification(NotificationHelper.MUSIC_NOTIFY_ID) ;
			} else if (action.equals(ACTION_NEXT)) {
				service.playNext(true) ;
			} else if (action.equals(ACTION_STOP)) {
				service.stopPlayback() ;
			} else if (action.equals(ACTION_START_ACTIVITY)) {
				// Opens the player screen only when a work is loaded and that screen is not
				// already on top in the foreground.
				if (!service.hasCurrentItem()) {
					return ;
				}

				Activity activity = ActivityNavigator.getTopActivity() ;
				if (activity != null &&
						HSingApplication.getInstance().isAppForeground() &&
						activity.getClass().getSimpleName().equals(FriendsSongActivity.class.getSimpleName())) {
					return;
				}

				Intent i = new Intent(HSingApplication.getInstance(),
						FriendsSongActivity.class);
				// FLAG_ACTIVITY_NEW_TASK is required because the start comes from a service
				// context, not from an activity.
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK) ;
				// With a playlist, the screen gets the full id list and the current index; without
				// one, it gets only the current song id.
				if (service.playlist != null && service.playlist.size() != 0) {
					i.putExtra("extra_ids", service.getPlaylist());
					i.putExtra("extra_position", service.getPlayIndex());
				} else {
					i.putExtra("extra_song_id", service.getCurrentItem().mSong.getSongId());
				}
				service.startActivity(i);
			}
		}
	}

	private MusicReceiver receiver ;

	private MyBinder binder ;
	public class MyBinder extends Binder {
		public MediaService getService() {
			return MediaService.this ;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// The binder and player are created on the first bind only; later binds return the same
		// binder.
		if (binder == null) {
			binder = new MyBinder();
			initMediaPlayer();
		}
		return binder;
	}

	/**
	 * Keeps one player whose type matches playingLocalFile: MediaPlayerProxy for files on disk,
	 * IjkMediaPlayer otherwise. A player of the wrong type is released and replaced, and one of
	 * the right type is kept.
	 */
	private void initMediaPlayer() {

		if (playingLocalFile) {
			if (mediaPlayer == null) {
				mediaPlayer = new MediaPlayerProxy();
				Log.i("TEST", "initMediaPlayer InMediaPlayer");
			} else if(mediaPlayer instanceof IjkMediaPlayer){
				mediaPlayer.release();
				mediaPlayer = new MediaPlayerProxy();
				Log.i("TEST","initMediaPlayer release InMediaPlayer");
			}
		} else {
			if (mediaPlayer == null) {
				mediaPlayer = new IjkMediaPlayer();
				Log.i("TEST", "initMediaPlayer IjkMediaPlayer");
			} else if (mediaPlayer instanceof MediaPlayerProxy) {
				mediaPlayer.release();
				mediaPlayer = new IjkMediaPlayer();
				Log.i("TEST", "initMediaPlayer release IjkMediaPlayer");
			}
		}

		// The listeners are set again on every call, so a newly created player also reports
		// preparation and completion to this service.
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnCompletionListener(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}

	private boolean pendingNetworkRetry ;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// One-time setup: the playlist, the handler, the player and the broadcast receiver exist
		// only after the first start command.
		if (this.startId == 0) {
			this.startId = startId ;
			playlist = new ArrayList<Integer>() ;
			handler = new Handler(this) ;
			initMediaPlayer();
			receiver = new MusicReceiver(this);
			IntentFilter filter = new IntentFilter() ;
			filter.addAction(MusicReceiver.ACTION_PAUSE_OR_RESUME);
			filter.addAction(MusicReceiver.ACTION_PAUSE);
			filter.addAction(MusicReceiver.ACTION_NEXT);
			filter.addAction(MusicReceiver.ACTION_STOP);
			filter.addAction(MusicReceiver.ACTION_START_ACTIVITY);
			registerReceiver(receiver, filter);
		}

		// START_NOT_STICKY: the system does not recreate the service on its own after killing it.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		DownloadManager.getInstance().unregisterListener(this);
		// Pending ticks, listen reports, speed reports and skip messages are dropped before the
		// player is released, so none of them runs against a released player.
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
			handler = null ;
		}

		releasePlayer();
		stopProgressThread();
		if (listeners != null) {
			listeners.clear();
			listeners = null ;
		}

		if (ApiConfig.appName.equals("wekara")) {
			HSingService hscServer = HSingApplication.getInstance().getHSingService();
			if (hscServer != null) {
				hscServer.unregisterListener(this);
			}
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Codes: 1 reports a listen (arg1 song id, arg2 uid), 3 is a progress tick, 4 pauses, 7
		// plays the next item and 8 the previous one. A Message built with a Runnable, like the
		// speed report, runs that Runnable and does not reach this method.
		switch (msg.what) {
			case 1: {

				ListenReporter.getInstance().reportListen(msg.arg1, msg.arg2);

				break;
			}
			case 7: {

				// Sent when fetching a next or current item fails, so the deleted or unavailable
				// id is skipped; with looping on, playNext(false) replays the current item
				// instead.
				playNext(false) ;

				break;
			}
			case 8: {

				playPrevious() ;

				break ;
			}
			case 3: {
				// progress tick from ProgressThread, arg1 is the song id it was started for

				if (currentItem != null && msg.arg1 != currentItem.mSong.getSongId()) {
					break ;
				}

				int pos = (int) mediaPlayer.getCurrentPosition() ;
				// A position of 0 or below, for example while still seeking after prepare, is not
				// passed to listeners.
				if (pos <= 0) {
					break ;
				}

				if (listeners != null) {
					for(SongStateListener l: listeners) {
						l.onProgress(pos);
					}
				}

				break;
			}
			case 4: {

				pauseOrResume(true) ;

				break ;
			}
			default:
				break;
		}
		return true;
	}

	@Override
	public void onCompletion(IMediaPlayer mp) {
		if (listeners != null) {
			for (SongStateListener listener : listeners) {
				listener.onCompleted();
			}
		}

		if (showCover && currentItem != null) {
			NotificationHelper.showMusicNotification(coverBitmap, currentItem.mUserInfo.nick, currentItem.mSong.getSongName(), R.drawable.frd_start_new);
		}

		// Clearing the id makes the next syncPlaybackState treat the same song as new and restart
		// it from the beginning.
		playingSongId = 0;

		// Moves on by itself only when not paused, the file is local or fully cached, and
		// currentUrl still ends with the current fileSuffix. For id 42 of type 0, both
		// "…/42.hsing" and "…?sid=42&suffix=.hsing" pass.
		if (!paused && playingLocalFile && currentUrl.endsWith(fileSuffix)) {
			playNext(false);
		}
	}

	public boolean hasCurrentItem() {
		return currentItem != null ;
	}

	public boolean isLooping() {
		return looping ;
	}

	public ArrayList<Integer> getSongIds() {
		return playlist ;
	}

	public int getCurrentPosition() {
		return (int)mediaPlayer.getCurrentPosition() ;
	}

	public int getCacheProgress() {
		return cacheProgress ;
	}

	public boolean isDownloadDone() {
		return downloadDone;
	}

	public boolean isReady() {
		return ready ;
	}

	public boolean isLastSong() {
		// With an empty playlist this compares playIndex with -1.
		return playIndex == (playlist.size()-1) ;
	}

	public boolean isPlaying() {
		// A player in a state that doesn't allow isPlaying throws IllegalStateException; that is
		// reported as not playing.
		try {
			if(mediaPlayer != null && mediaPlayer.isPlaying()){
				return true ;
			}
		}catch (IllegalStateException e){
			e.printStackTrace();
		}
		return false ;
	}

	@Override
	public void onLoadingComplete(String imageUri, View view, Bitmap bmp) {
		if (!showCover || currentItem == null || currentItem.mUserInfo == null) {
			return ;
		}

		// Drops images finished for an earlier work's head image, so the notification only shows
		// the current uploader's picture.
		if (!imageUri.equals(currentItem.mUserInfo.headImg)) {
			return;
		}

        coverBitmap = bmp;
        // Shows the pause icon while playing and the start icon otherwise.
        int playState = R.drawable.frd_start_new;
        if (isPlaying()) {
            playState = R.drawable.frd_pause;
        }
        NotificationHelper.showMusicNotification(coverBitmap, currentItem.mUserInfo.nick, currentItem.mSong.getSongName(), playState);
	}

	@Override
	public void onLoadingStarted(String imageUri, View view) {
	}

	@Override
	public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
	}

	@Override
	public void onLoadingCancelled(String imageUri, View view) {
	}

	public void togglePause() {
		// The pause flag follows the state before the toggle: a playing player is paused, any
		// other state is resumed.
		paused = isPlaying();
		pauseOrResume(paused);
	}

	public boolean isAvailable() {
		return true ;
	}

	public void setShowCover(boolean show) {
		showCover = show ;
	}

	public void loadCurrentItem() {
		// Tag 1; an item already in the cache is applied at once, and one with mIsDeleted 1 goes
		// to onSongInfo as failure 10010, which skips to the next id.
		int id = playlist.get(playIndex) ;
		SongFriendsCircleItem item = fetchItem(id, 1) ;
		if (item != null) {
			int deleted = item.mIsDeleted;
			onSongInfo(deleted != 1, deleted == 1 ? 10010 : 0, id, item, 1);
		}
	}

	private String currentPath = "";

	private String currentUrl = "" ;

	public void playUrl(String url, boolean fromStart) {

		EventBus.getInstance().post(new EventBus.EventMessage(6111));

		// Only for one specific ApiConfig.appName: this registers for network responses and
		// handles the cellular tip and the no-network retry.
		if (ApiConfig.appName.equals("wekara")) {
			HSingService hscServer = HSingApplication.getInstance().getHSingService();
			if (hscServer != null) {
				hscServer.registerListener(this);
			}
			PairKey nt = NetworkMonitor.getNetworkInfo();
			// When NetworkMonitor reports row 2 and the item is of type 1, the traffic tip is
			// shown once, and flag 0 stays set after it.
			if (nt != null && nt.row == 2) {
				if (currentItem != null && currentItem.mType == 1) {
					if (!HSingApplication.getFlags()[0]) {
						showNetTrafficTip();
						HSingApplication.getFlags()[0] = true;
					}
				}
			}
			// No network info: onResponse replays the current song when a network arrives.
			if (nt == null) {
				pendingNetworkRetry = true;
			}
		}


		try {
			// Stops the ticker of the previous playback before the player is reset under it.
			stopProgressThread();
			currentPath = url;
			if (fromStart) {
				seekPosition = 0;
			} else {
				// Read before reset, so a reload keeps the position the player had reached.
				seekPosition = mediaPlayer.getCurrentPosition();
			}

			// The head image is loaded asynchronously and lands in onLoadingComplete; without one,
			// the notification is shown with whatever cover bitmap is kept.
			if (showCover && currentItem != null) {
				if (currentItem.mUserInfo.headImg != null) {
					ImageLoader.getInstance().loadImage(
							currentItem.mUserInfo.headImg, this);
				} else {
					NotificationHelper.showMusicNotification(coverBitmap, currentItem.mUserInfo.nick, currentItem.mSong.getSongName(), R.drawable.frd_start_new);
				}
			}

			if (currentItem != null) {
				// Each playback of an item gets a new speed reporter bound to the handler and
				// tagged with the song id that prepareSong compares against.
				downloadTask = new SpeedReporter(handler);
				downloadTask.songId = currentItem.mSong.getSongId() ;
			}

			File file = new File(url);
			File f2 = new File(url + ".temp");
			// A file already at playPath is played directly, with no proxy and no speed report.
			if (file.exists()) {
				playingLocalFile = true;
				currentUrl = url;
			} else {
				// The backup path is used only when Analytics.isBackup() is set and the song has
				// one.
				if (!Analytics.isBackup() || currentItem.mSong.pathBackup == null)
					url = currentItem.mSong.getSongUrl();
				else
					url = currentItem.mSong.pathBackup;
				// 传递歌曲id
				String url2 = url + "?sid=" + currentItem.mSong.getSongId();
				// The song id and suffix go into the URL the proxy caches under and that
				// currentUrl records; onCompletion and pauseOrResume check this suffix.
				url2 += "&suffix=" + fileSuffix;
				currentUrl = url2;
				HttpProxyCacheServer cacheServer = HttpProxyCacheServer.getInstance();
				// The listener is removed from any earlier URL first, so cache progress comes only
				// for the URL just registered.
				cacheServer.unregisterCacheListener(this);
				cacheServer.registerCacheListener(this, url2);
				url = cacheServer.getProxyUrl(url2);

				downloadTask.type = "mp3";
				downloadTask.startTime = System.currentTimeMillis();
				downloadTask.url = url;

				// Bytes of a partial ".temp" file already on disk are recorded as spare and
				// subtracted from the reported sizes in onCacheAvailable.
				if (f2.exists()) {
					downloadTask.spare = f2.length();
				}
				if (url.indexOf("file://") >= 0) {
					playingLocalFile = true;
                    cacheProgress = 100;
				} else {
					playingLocalFile = false;
                    cacheProgress = 0;
				}

				if (!playingLocalFile) {
					downloadTask.handler.removeCallbacks(downloadTask);
					// The speed report for a stream runs 10 s after the start; any earlier pending
					// run of the same reporter is removed first.
					handler.sendMessageDelayed(Message.obtain(handler, downloadTask), 10 * 1000);
				}
			}

			// Runs after playingLocalFile is decided, so the player type matches the source about
			// to be set.
			initMediaPlayer();
			mediaPlayer.reset();

            mediaPlayer.setDataSource(url);
            // muted until onPrepared has sought to seekPosition
            mediaPlayer.setVolume(0.0f,0.0f);
            mediaPlayer.prepareAsync();

			// Reset or replacement detaches the video surface, so a kept surface is attached
			// again.
			if (surface != null) {
				mediaPlayer.setSurface(surface);
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			initMediaPlayer();
			// Retried only with a url rewritten above (the cache proxy's, for a streamed work):
			// the same url is refused again, and retrying it recursed without end.
			if (!url.equals(currentPath)) {
				playUrl(url, fromStart);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setCurrentItem(SongFriendsCircleItem item) {
		currentItem = item ;
		// With no item, the suffix falls back to ".hsing" and nothing is prepared.
		if (currentItem == null) {
			fileSuffix = ".hsing";
			return;
		}
		// Type 0 works are cached as ".hsing", any other type as ".mv".
		fileSuffix = currentItem.mType != 0 ? ".mv" : ".hsing";
		// An item whose song has no URL becomes current without being prepared or played.
		if (isPlayableItem(currentItem)) {
			prepareSong(currentItem.mSong);
		}
	}

	private boolean isPlayableItem(SongFriendsCircleItem item) {
		if (item != null) {
			Song song = item.mSong;
			if (song != null && !TextUtils.isEmpty(song.getSongUrl())) {
				return true;
			}
		}
		return false;
	}

	// callback of item fetching; tag 1: current item, 2: next item, 3: previous item
	@Override
	public void onSongInfo(final boolean success, final int code,
			final int id, SongFriendsCircleItem item, final Object arg) {

		// Results for an id that is no longer at playIndex are ignored, so a slow fetch cannot
		// replace a newer choice.
		if (playlist == null
				|| playlist.isEmpty()
				|| id != playlist.get(playIndex)
				) {
			return ;
		}

		int tag = (Integer)arg ;

		if (success) {
			if (tag == 3) {
				applyNewItem(item);
			} else if (tag == 2) {
				applyRepeatItem(item);
			} else if (tag == 1) {
				applyNewSong(item);
			}
		} else {
			// A failed previous-item fetch keeps stepping back (message 8); any other failure
			// steps forward (message 7).
			if (tag == 3) {
				handler.sendEmptyMessage(8) ;
			} else {
				handler.sendEmptyMessage(7);
			}
		}

		// The external song listener gets every result that matched the current index, success or
		// failure.
		if (songListener != null) {
			songListener.onSongInfo(success, code, id, item, arg);
		}
	}

	public void stopPlayback() {
		stopProgressThread();

		try {
			if (mediaPlayer != null) {
				// Stop then reset returns the player to its idle state; a player already idle
				// throws IllegalStateException, which is ignored here.
				mediaPlayer.stop();
				mediaPlayer.reset();
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}

		// Clears the current item and resets the suffix to ".hsing"; with no item, nothing is
		// prepared.
		setCurrentItem((SongFriendsCircleItem) null);
		coverBitmap = null ;
		playingSongId = 0 ;
		seekPosition = 0 ;
		cachedBytes = 0 ;

		// The stopped song's speed report is flushed as unfinished and dropped, so that
		// prepareSong prepares the same song again rather than taking it as in progress.
		if (downloadTask != null) {
			downloadTask.reportSpeed = true;
			downloadTask.finished = false;
			downloadTask.run();
			downloadTask = null ;
		}

		if (listeners != null) {
			for (SongStateListener l: listeners) {
				l.onStopped();
			}
		}
	}

	@Override
	public void onCacheAvailable(File file, String url, int percent, long cachedSize, long totalSize) {
		Log.i("proxycache", url + " : " + percent);
		if (currentItem == null) {
			return ;
		}
		// Reports zero bytes to onProgress first, which also zeroes the byte counters; a 0 percent
		// update leaves them at 0.
		onProgress(currentItem.mSong.getSongId(), 0, 0, null);
		cacheProgress = percent;
		if (cacheProgress != 0) {
			cachedBytes = cachedSize;
			totalBytes = totalSize;
			if (downloadTask != null) {
				// Sizes exclude the spare bytes that were on disk before: 5,000,000 cached with
				// 2,000,000 spare gives dataSize 3,000,000.
				downloadTask.dataSize = cachedBytes - downloadTask.spare;
				downloadTask.totalSize = totalBytes - downloadTask.spare;
			}
		}
		// At 100 percent the source counts as local, and a finished speed report is sent at once,
		// with the total set to the bytes actually fetched.
		if (cacheProgress == 100) {
			playingLocalFile = true ;
			if (downloadTask != null) {
				downloadTask.reportSpeed = true ;
				downloadTask.finished = true ;
				downloadTask.totalSize = downloadTask.dataSize ;
				downloadTask.run();
			}
		}
	}

	@Override
	public void onProgress(long reqId, long cachedBytes, long totalBytes, String url) {
		// Progress for any other request id is ignored, so the stored counters always describe the
		// current song.
		if (currentItem != null && reqId == currentItem.mSong.getSongId()) {
			onPlayPositionChanged(cachedBytes);
			if (playbackListener != null) {
				playbackListener.onProgress(reqId, cachedBytes, totalBytes, url);
			}
			this.totalBytes = totalBytes ;
			this.cachedBytes = cachedBytes ;
		}
	}

	@Override
	public void onFinished(long arg0, int arg1, long arg2, String arg3) {
		boolean ok = false ;
		// Result code 0 means success; any other code is a failure.
		if (arg1 == 0) {
			ok = true ;
		}
		AppLogger.info("TEST", "onDownloadFinished " + arg0 + " : " + ok + " : "+currentItem);

		if (currentItem != null
				&& (arg0 == currentItem.mSong.getSongId() || arg0 == lyricRequestTime)) {
			// Results carrying the song id are not reported; only the lyric request, matched by
			// lyricRequestTime, sets downloadDone and reaches the playback listener.
			if (arg0 == currentItem.mSong.getSongId()) {
				return ;
			}

			if (ok) {
				downloadDone = true;
			}

			if (playbackListener != null) {
				playbackListener.onFinished(arg0, ok);
			}
		}
	}

	public void removeSongListener(SongCache.SongInfoCallback l) {
		if (songListener == l) {
			songListener = null ;
		}
	}

	private SongCache.SongInfoCallback songListener ;

	public void setSongListener(SongCache.SongInfoCallback l) {
		songListener = l ;
	}

	public void setPlayIndex(int index) {
		playIndex = index ;
	}

	public void setSeekPosition(int position) {
		seekPosition = position ;
	}

	/**
	 * Returns the item when SongCache already holds it; otherwise it returns null and the result
	 * comes later through onSongInfo with the same arg.
	 */
	public SongFriendsCircleItem fetchItem(final int id, Object arg) {
		return SongCache.getInstance().loadSong(id, this, arg) ;
	}

	private void prepareSong(Song song) {
		int id = song.getSongId() ;

		String url;
		if (!Analytics.isBackup() || song.pathBackup == null) {
			url = song.getSongUrl();
		} else {
			url = song.pathBackup;
		}
		String lyric = song.getLyricUrl() ;
		final String songId = String.valueOf(id);
		final String dir = ApiConfig.cacheDir ;
		// The cache file name is the id plus the suffix: id 42 of type 0 gives cacheDir +
		// "42.hsing", which playCurrentSong plays.
		song.playPath = ApiConfig.cacheDir + id + fileSuffix;

		// A reporter for the same id means this song is already being prepared, so nothing
		// restarts; any other reporter is flushed as unfinished first.
		if (downloadTask != null) {
			if (downloadTask.songId == id) {
				return ;
			}
			downloadTask.reportSpeed = true;
			downloadTask.finished = false;
			downloadTask.run();
		}

		// The counters, ready and downloadDone start over for the new song before its downloads
		// begin.
		totalBytes = 0 ;
		cachedBytes = 0 ;

		ready = false;
		downloadDone = false ;
		// The previous lyric download and proxy caching are stopped, so only the new song's
		// transfers continue.
		DownloadManager.getInstance().cancelDownload(lyricRequestTime) ;
		HttpProxyCacheServer.getInstance().stopCaching(currentUrl);

		if (lyric != null) {
			lyricRequestTime = System.currentTimeMillis();
			DownloadManager
					.getInstance()
					.downloadFile(lyric, lyricRequestTime, songId,
							dir, this, false, true, null, false);
		}

		// Playback starts last, once suffix, playPath and the lyric request are set up.
		syncPlaybackState();
	}

	private void syncPlaybackState() {
		if(currentItem == null) {
			return ;
		}
		// While paused, listeners are only told the paused state and the current position, and the
		// player is not restarted.
		if (paused) {
			if (listeners != null) {
				for (SongStateListener listener : listeners) {
					listener.onPauseChanged(true);
					listener.onProgress((int) mediaPlayer.getCurrentPosition());
				}
			}
		} else {
			// The same song id as the one prepared before resumes from its position; a different
			// song starts from 0.
			if (playingSongId == currentItem.mSong.getSongId()) {
				playCurrentSong(false);
			} else {
				playCurrentSong(true);
			}
		}
	}

	private boolean seekingToStart;

	private void onPlayPositionChanged(long cachedBytes) {
	}

	public ArrayList<Integer> getPlaylist() {
		return playlist;
	}
	public void setPlaylist(ArrayList<Integer> playlist) {
		// Null empties the current list in place and does not replace it, so callers holding the
		// list see it emptied.
		if (playlist != null) {
			this.playlist = playlist;
		} else {
			this.playlist.clear();
		}
	}

	public int getBufferPercent() {
		return cacheProgress;
	}
	public long getTotalBytes() {
		return totalBytes ;
	}
	public SongFriendsCircleItem getCurrentItem() {
		return currentItem;
	}
	public int getDuration(boolean x,boolean y) {
		return (int) mediaPlayer.getDuration() ;
	}
	public int getPlayIndex() {
		return playIndex ;
	}

	public void pauseOrResume(boolean pause) {

		try {
			if (pause) {
				mediaPlayer.pause();
				if (showCover && currentItem != null){
					NotificationHelper.showMusicNotification(coverBitmap, currentItem.mUserInfo.nick, currentItem.mSong.getSongName(), R.drawable.frd_start_new);
				}
			} else {
				// When a local or cached source no longer ends with the current suffix, resuming
				// reloads it from the kept position; otherwise the player simply starts again.
				if (playingLocalFile && !currentUrl.endsWith(fileSuffix)) {
					playCurrentSong(false) ;
				} else {
					mediaPlayer.start();
				}
				if (showCover && currentItem != null) {
					NotificationHelper.showMusicNotification(coverBitmap, currentItem.mUserInfo.nick, currentItem.mSong.getSongName(), R.drawable.frd_pause);
				}
			}

			// Reached only when the player calls did not throw; listeners then get the new pause
			// state.
			if (listeners != null) {
				for(SongStateListener l: listeners) {
					l.onPauseChanged(pause);
				}
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}

	public void setPaused(boolean p) {
		paused = p ;
	}

	/**
	 * The path comes from prepareSong; playUrl plays it if the file exists and streams the song
	 * URL otherwise.
	 */
	public void playCurrentSong(boolean fromStart) {
		if (currentItem == null) {
			return ;
		}
		playUrl(currentItem.mSong.playPath, fromStart);
	}

	public void seekTo(int pos) {
		// Seeks are ignored while paused.
		if (paused) {
			return;
		}
		try {
			mediaPlayer.seekTo(pos);
		} catch (IllegalStateException e) {
			e.printStackTrace();
			return ;
		}
		// If the player is not playing after the seek, currentPath is reloaded with fromStart
		// false, from pos: the stopped player may still report its old position.
		if (!isPlaying()) {
			playUrl(currentPath, false);
			// Set after playUrl, which stored the old position, so the seek in onPrepared goes to
			// pos.
			seekPosition = pos;
		}
	}



	public void playNext(boolean force) {
		// With looping on, a non-forced next replays the current item; dropping the reporter stops
		// prepareSong from treating it as already in progress.
		if (!force && looping) {

			downloadTask = null ;
			setCurrentItem(currentItem);

			return ;
		}

		ArrayList<Integer> playlist = getPlaylist() ;
		if (playlist == null) {
			return ;
		}

		// There must be an id after playIndex; at the end of the list, nothing changes and the
		// toast shows only if a work is loaded.
		if (getPlayIndex() + 1 <= (playlist.size() - 1)) {

			// Pending listen reports for the old song are removed before it stops.
			if (handler != null) {
				handler.removeMessages(2);
				handler.removeMessages(1);
			}

			// Stopping comes before the index moves; onSongInfo then checks the fetched id against
			// the new index.
			stopPlayback();

			setPaused(false);
			playStep = 1 ;
			setPlayIndex(playIndex + playStep);

			int id = playlist.get(getPlayIndex()) ;
			SongFriendsCircleItem item = fetchItem(id, 2) ;
			// A non-null item came straight from the cache and is delivered here with tag 2;
			// mIsDeleted 1 becomes failure code 10010, which moves on to the next id. A null
			// result arrives later through onSongInfo.
			if (item != null) {
				int deleted = item.mIsDeleted;

				boolean ok = true ;
				int code = 0 ;
				if (deleted == 1) {
					ok = false ;
					code = 10010 ;
				}

				onSongInfo(ok, code, id, item, 2);
			}
		} else {
			// The toast is shown only when the application's media service has a loaded work.
			MediaService service = HSingApplication.getInstance().getMediaService();
			if (service != null) {
				if (service.hasCurrentItem() ) {
					ToastUtils.showTextRes(HSingApplication.getInstance(), R.string.no_next_song);
				}
			}
		}
	}

	public void playPrevious() {

		ArrayList<Integer> playlist = getPlaylist() ;
		if (playlist == null) {
			return ;
		}

		// At index 0 there is no previous item, so only a toast is shown.
		if (getPlayIndex() - 1 >= 0) {
			if (handler != null) {
				handler.removeMessages(2);
				handler.removeMessages(1);
			}

			stopPlayback();

			setPaused(false);
			playStep = -1 ;
			setPlayIndex(playIndex + playStep);

			int id = playlist.get(getPlayIndex()) ;
			// Tag 3 routes success to applyNewItem; a deleted item fails with 10010, and that
			// failure keeps stepping back through message 8.
			SongFriendsCircleItem item = fetchItem(id, 3) ;
			if (item != null) {
				int deleted = item.mIsDeleted;

				boolean ok = true ;
				int code = 0 ;
				if (deleted == 1) {
					ok = false ;
					code = 10010 ;
				}

				onSongInfo(ok, code, id, item, 3);
			}
		} else {
			ToastUtils.showTextRes(HSingApplication.getInstance(), R.string.no_pre_song);
		}
	}

	public void toggleLooping() {
		looping = !looping ;
	}

	private void showNetTrafficTip() {
		Context context = getApplicationContext();

		Toast toast = ToastUtils.createCustomToast(context, R.string.net_traffic_play_tips, 3000);
		// Centered, with the y offset of -100 dp converted to pixels so the toast sits above the
		// middle of the screen.
		toast.setGravity(Gravity.CENTER, 0, ScreenUtils.dipToPx(-100.0f));

		toast.show();
	}

	@Override
	public void onResponse(PairKey nt) {
		// After a no-network start, the first response with network info replays the current song:
		// from the kept position if it is playing, from 0 if not.
		if (nt != null && pendingNetworkRetry) {
			pendingNetworkRetry = false ;
			playCurrentSong(!isPlaying());
		} else if (nt == null) {
			ToastUtils.makeText(this, R.string.no_network, Toast.LENGTH_SHORT).show();
		}
	}

}
