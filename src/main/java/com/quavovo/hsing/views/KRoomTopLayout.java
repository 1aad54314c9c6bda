/*
 * Drives the top area of a karaoke room: a camera preview, a network video player, a rotating
 * image panel or a static background, plus an RTMP push of what is captured. The field currentMic
 * decides whether effect callbacks (vocal volume, pitch, music volume) set image values on the
 * RTMP streamer or level values on the audio recorder, and resetVolume puts either set back to
 * base values. Player control crosses two threads: LooperThread's handler handles release, stop
 * and play requests and forwards view work to the UI handler under the same codes 3 and 4, with
 * both sides locking on ijkView. connectRtmp creates the streamer and connects on a separate
 * thread, and streamer errors come back through onError, which leaves the mic by way of the UI
 * handler. release unregisters from EventBus and frees the panel surface, the camera and the
 * default bitmap.
 */
package com.quavovo.hsing.views;

import JNI.pack.KMicJNI;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.cwj.hsing.R;
import com.ixnono.magicfilter.widget.MagicCameraView;
import com.ixnono.magicfilter.widget.FilterEventListener;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.ijk.IjkVideoView;
import com.quavovo.hsing.listener.EffectListener;
import com.quavovo.hsing.model.KMicItem;
import com.quavovo.hsing.model.Song;
import com.quavovo.hsing.request.PhotoSampler;
import com.quavovo.hsing.request.ThreadPoolManager;
import com.quavovo.hsing.room.KRoomDialogManager;
import com.quavovo.hsing.utils.AppPrefs;
import com.quavovo.hsing.utils.AppLogger;
import com.quavovo.hsing.utils.Analytics;
import com.quavovo.hsing.utils.BitmapUtils;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.ScreenUtils;
import com.quavovo.hsing.utils.http.FileDownloader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;

import app.playback.RecordSession;
import app.audio2.AudioRecorder;
import app.codec.RtmpStreamer;

import org.lasque.tusdk.api.video.preproc.filter.TuSDKFilterEngine;

import tv.danmaku.ijk.media.player.IMediaPlayer;

public class KRoomTopLayout extends RelativeLayout implements EventBus.EventSubscriber, FileDownloader.DownloadListener, IMediaPlayer.OnErrorListener, IMediaPlayer.OnPreparedListener, RtmpStreamer.StatusListener, EffectListener, FilterEventListener {
    public MagicCameraView cameraView;
    /**
     * Its handler field is only set once run has called Looper.prepare, and it is reset to null
     * after the loop quits, so a sender must allow for null.
     */
    public LooperThread looperThread;
    /**
     * Non-null between connectRtmp and disconnectRtmp; effect callbacks skip it while it is null
     * or its encoder is idle.
     */
    public RtmpStreamer rtmpPlayer;
    /**
     * Set through setAudioRecoder; it receives effect values whenever the current mic is not a
     * video mic.
     */
    public RecordSession audioRecorder;
    private Handler handler;
    private View mainLayout;
    private FrameLayout cameraLayout;
    private ImageView defaultBg;
    private PanelSurfaceView panelSurfaceView;
    private Bitmap defaultBitmap;
    private Context context;
    /**
     * Written on the rtmp thread as connect(...) == 0 and only logged here.
     */
    private boolean connected;
    /**
     * Chooses the effect target in resetVolume, onVocalVolumeChanged, onPitchChanged and
     * onMusicVolumeChanged; null counts as a non-video mic.
     */
    private KMicItem currentMic;
    private KRoomDialogManager presenter;
    private IjkVideoView ijkView;

    /**
     * Used when the view is built in code: the layout is inflated as children of this view before
     * initViews looks them up; the attribute constructor does not inflate and relies on
     * onFinishInflate instead.
     */
    public KRoomTopLayout(Context context) {
        super(context);
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.layout_kroom_top, this);
        initViews();
    }

    private void initViews() {
        // Subscribes to event code 102, which onEvent handles; release unregisters.
        EventBus.getInstance().register(this, new int[]{102});
        // Loaded synchronously at 240 dp square; used wherever no other background is available
        // and recycled in release.
        defaultBitmap = ImageLoader.getInstance().loadImageSync("drawable://" + R.drawable.default_non_video, new ImageSize(ScreenUtils.dipToPx(240), ScreenUtils.dipToPx(240)), HSingApplication.optionsStretched);

        panelSurfaceView = (PanelSurfaceView) findViewById(R.id.surface_view);
        ijkView = (IjkVideoView) findViewById(R.id.kroom_ijkView);
        defaultBg = (ImageView) findViewById(R.id.default_bg);
        mainLayout = findViewById(R.id.main_layout);
        // Height is five sixths of the screen width, for example 5 * 1080 / 6 = 900 px, and the
        // same value goes to the main layout, the background, the camera view and the camera
        // layout so all four share one box.
        mainLayout.getLayoutParams().height = 5 * ScreenUtils.getScreenWidth() / 6;
        defaultBg.getLayoutParams().height = 5 * ScreenUtils.getScreenWidth() / 6;
        cameraView = (MagicCameraView) findViewById(R.id.camera_view);
        cameraView.setType(1);
        // Lets the camera view call onFirstFrame and onCameraOpenFailed on this object.
        cameraView.setFilterEvent(this);
        //窗口比例5:6
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) cameraView.getLayoutParams();
        params.height = 5 * ScreenUtils.getScreenWidth() / 6;
        cameraView.setLayoutParams(params);
        cameraLayout = (FrameLayout) findViewById(R.id.camera_layout);
        cameraLayout.getLayoutParams().height = 5 * ScreenUtils.getScreenWidth() / 6;

        // The heights above were changed on the existing layout params without setLayoutParams, so
        // a new layout pass is requested to apply them.
        requestLayout();

        defaultBg.setImageBitmap(defaultBitmap);
        // Started here so its handler is ready soon after the view is set up.
        looperThread = new LooperThread();
        looperThread.start();
        // The no-argument Handler binds to the looper of the thread running initViews; cases 3 and
        // 4 arrive forwarded from LooperThread.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 2:
                        if (ijkView != null) {
                            ijkView.suspend();
                        }
                        break;
                    case 3:
                        if (ijkView != null) {
                            synchronized (ijkView) {
                                // Checked again inside the lock because the looper thread may
                                // clear ijkView, and a player that is already playing is not
                                // restarted.
                                if (ijkView == null || ijkView.isPlaying()) {
                                    return;
                                }
                                ijkView.setRender(2);
                                ijkView.setVisibility(View.VISIBLE);
                                // msg.obj must be the stream URL as a String.
                                ijkView.setVideoURI(Uri.parse((String) msg.obj));
                                ijkView.setOnErrorListener(KRoomTopLayout.this);
                                ijkView.setOnPreparedListener(KRoomTopLayout.this);
                                ijkView.start();
                            }
                        }
                        break;
                    case 4:
                        if (ijkView != null) {
                            synchronized (ijkView) {
                                if (ijkView != null) {
                                    // Reached after LooperThread has stopped playback; the view is
                                    // hidden here on the UI side.
                                    ijkView.setRender(0);
                                    ijkView.setVisibility(View.GONE);
                                }
                            }
                        }
                        break;
                    case 123:
                        // Applies the saved filter, or "NaturalWhitening" when none is saved;
                        // queued 50 ms after the camera's first frame.
                        cameraView.setFilter(AppPrefs.getInstance().getString("key_filtre_video", "NaturalWhitening"));
                        break;
                    case 124:
                        if (cameraView != null) {
                            cameraView.setVisibility(View.INVISIBLE);
                        }
                        break;
                    case 125:
                        // Queued by the streamer error callback so the toast shows on the
                        // handler's thread.
                        ToastUtils.showText(getContext(), HSingApplication.getResString(R.string.net_error));
                }
            }
        };
    }

    /**
     * Puts back the base values for whichever path the current mic uses: video sets contrast 0,
     * exposure 1 and saturation 1, audio sets capture volume 0, record gain 1 and accompany volume
     * 1. These are the same setters the three effect callbacks use, and nothing is changed while
     * the target is null or idle.
     */
    private void resetVolume() {
        if (currentMic != null && currentMic.isVideo()) {
            if (rtmpPlayer != null && !rtmpPlayer.isEncoderIdle()) {
                rtmpPlayer.setContrast(0);
                rtmpPlayer.setExposure(1);
                rtmpPlayer.setSaturation(1);
            }
        } else {
            if (audioRecorder != null && !audioRecorder.isIdle()) {
                audioRecorder.setCaptureVolume(0);
                audioRecorder.setRecordGain(1);
                audioRecorder.setAccompanyVolume(1);
            }
        }
    }

    public void resumeCamera() {
        // Only a visible camera is resumed, so a camera hidden by setCurrentMic or hideCamera
        // stays paused.
        if (cameraView != null && cameraView.getVisibility() == View.VISIBLE) {
            cameraView.onResume();
        }
    }

    public void pauseCamera() {
        if (cameraView != null && cameraView.getVisibility() == View.VISIBLE) {
            cameraView.onPause();
        }
    }

    @Override
    public void onFirstFrame() {

        handler.sendEmptyMessageDelayed(123, 50);
    }

    public void hideCamera() {
        // Queued through the handler so the visibility change runs on the handler's thread
        // whatever thread calls this.
        handler.sendEmptyMessage(124);
    }

    public void leaveMic() {
        // When a mic is set and removing it fails, a toast is shown and nothing else happens; with
        // no current mic the method goes straight on to start live and disconnect.
        if (currentMic != null && !KMicJNI.removeItem(currentMic.getId(), 2)) {
            Toast.makeText(context, ResourceManager.getInstance().getString(R.string.hsing_net_fail), Toast.LENGTH_SHORT).show();
            return;
        }
        if (presenter != null) {
            presenter.startLive();
        }
        disconnectRtmp();
    }

    /**
     * disconnect returns a string that is logged and reported under "ktv_rtmp"; the field is
     * cleared so effect callbacks stop reaching it, and a second call finds null and only
     * dismisses the effect dialog.
     */
    public synchronized void disconnectRtmp() {
        if (rtmpPlayer != null) {
            String fps = rtmpPlayer.disconnect();
            rtmpPlayer = null;
            AppLogger.debug("KRoomTopLayout", "disconnect : " + fps);
            Analytics.sendLogReport("ktv_rtmp", fps);
        }
        if (presenter != null) {
            presenter.dismissEffectDialog();
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Path for a view inflated from XML, whose attribute constructor does not call initViews.
        initViews();
    }

    public void setAudioRecoder(RecordSession audioRecorder) {
        this.audioRecorder = audioRecorder;
        // Gives the new recorder base levels at once, provided the mic is not a video mic and the
        // recorder is not idle.
        resetVolume();
    }

    public void setDelegate(TuSDKFilterEngine.TuSDKFilterEngineDelegate delegate) {
        // Needs cameraView, which release sets to null, so call it before release.
        cameraView.setDelegate(delegate);
    }

    public void setFilter(String code) {
        cameraView.setFilter(code);
    }

    public void setIJKVolume(float volume) {
        if (ijkView != null) {
            // Locks the same object as the player thread while it changes the volume.
            synchronized (ijkView) {
                if (ijkView != null) {
                    ijkView.setVolume(volume);
                }
            }
        }
    }

    public void setPresenter(KRoomDialogManager presenter) {
        this.presenter = presenter;
    }

    public void release() {
        // Unregistering first stops event 102 from reaching showImages after the panel is freed
        // below.
        EventBus.getInstance().unregister(this);
        if (panelSurfaceView != null) {
            panelSurfaceView.stopSurfaceView();
            panelSurfaceView.release();
            panelSurfaceView = null;
        }
        if (cameraView != null) {
            cameraView.releaseCamera();
            cameraView = null;
        }
        // The image view drops the bitmap before it is recycled so it never draws a recycled
        // bitmap.
        defaultBg.setImageBitmap(null);

        if (defaultBitmap != null) {
            defaultBitmap.recycle();
            defaultBitmap = null;
        }
        audioRecorder = null;
        presenter = null;
        // Clearing the handler makes LooperThread's forwarding checks skip any further case 3 and
        // 4 work.
        handler = null;
    }

    /**
     * Frees the camera but keeps the cameraView reference, unlike release.
     */
    public void releaseCamera() {
        if (cameraView != null) {
            cameraView.releaseCamera();
        }
    }

    public KRoomTopLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    /**
     * 设置当前麦动的背景和动画
     */
    public void setCurrentMic(KMicItem mic, Song currentSong) {
        // Every call starts from hidden, paused camera and the default background; only then does
        // the new mic decide what to show.
        currentMic = mic;
        cameraView.setVisibility(View.INVISIBLE);
        cameraView.onPause();
        setBackground(defaultBitmap);

        if (mic == null) {
            return;
        }
        // For the user's own mic, a video mic shows and resumes the camera, the presenter applies
        // effects, and a video mic also gets base effect values.
        if (mic.isMyMic()) {
            if (mic.isVideo()) {
                cameraView.setVisibility(View.VISIBLE);
                cameraView.onResume();
            }
            setBackground(defaultBitmap);
            if (presenter != null) {
                presenter.applyEffect();
            }
            if (mic.isVideo()) {
                resetVolume();
            }
        } else {
            setBackground(defaultBitmap);
            if (!mic.isVideo()) {
                // For another user's audio-only mic, a PhotoSampler for that user is queued on the
                // long-task pool.
                ThreadPoolManager.getInstance().executeLong(new PhotoSampler(mic.getUid()));
            }
        }
    }

    /**
     * 音量变化
     */
    @Override
    public void onVocalVolumeChanged(float vol) {
        // On a video mic this volume drives exposure; on an audio mic it drives record gain.
        // onPitchChanged and onMusicVolumeChanged use the same split, so keep the pairs in step with
        // resetVolume.
        if (currentMic != null && currentMic.isVideo()) {
            if (rtmpPlayer != null && !rtmpPlayer.isEncoderIdle()) {
                rtmpPlayer.setExposure(vol);
            }
        } else {
            if (audioRecorder != null && !audioRecorder.isIdle()) {
                audioRecorder.setRecordGain(vol);
            }
        }
    }

    public void setIjkMute(boolean mute) {
        if (ijkView != null) {
            ijkView.setMute(mute);
        }
    }

    public void setBackground(Bitmap bitmap) {
        // Showing a static bitmap hides and stops the image panel so it does not cover the
        // background.
        defaultBg.setImageBitmap(bitmap);
        if (panelSurfaceView != null) {
            panelSurfaceView.setVisibility(View.GONE);
            panelSurfaceView.stopSurfaceView();
        }
    }

    /**
     * More than one image goes to the panel only while it is not already running; exactly one is
     * shown as a cropped background; null or an empty list changes nothing.
     */
    public void showImages(ArrayList<String> imageResource) {
        if (imageResource != null && imageResource.size() > 1 && panelSurfaceView != null && !panelSurfaceView.isRunning()) {
            panelSurfaceView.setVisibility(View.VISIBLE);
            panelSurfaceView.setImageList(imageResource);
        } else if (imageResource != null && imageResource.size() == 1) {
            Bitmap bitmap = null;
            // Only an image already in the loader's disk cache is used; nothing is downloaded
            // here.
            File file = ImageLoader.getInstance().getDiskCache().get(imageResource.get(0));
            if (file != null) {
                try {
                    bitmap = BitmapUtils.decodeSampledBitmap(null, 0, new FileInputStream(file));
                    if (bitmap != null) {
                        int width = bitmap.getWidth();
                        // Center-crops to this view's aspect: a 720 px wide bitmap in a 1080 x 900
                        // view gives 720 / 1080 * 900 = 600 rows, and with 1280 rows y = (1280 -
                        // 600) / 2 = 340.
                        int cutHeight = (int) (1.0f * width / getWidth() * getHeight());
                        if (cutHeight <= 0) {
                            // A floor of 1 keeps the crop height positive for createBitmap.
                            cutHeight = 1;
                        }
                        int y = (bitmap.getHeight() - cutHeight) / 2;
                        // A negative y means the bitmap is shorter than the target aspect, so it
                        // is shown uncropped.
                        if (y >= 0) {
                            bitmap = Bitmap.createBitmap(bitmap, 0, y, width, cutHeight);
                        }
                    }
                } catch (FileNotFoundException e1) {
                    e1.printStackTrace();
                }
            }
            if (bitmap == null) {
                // A missing cache file or a failed decode falls back to the default image.
                bitmap = defaultBitmap;
            }
            defaultBg.setImageBitmap(bitmap);
            if (panelSurfaceView != null) {
                panelSurfaceView.setVisibility(View.GONE);
                panelSurfaceView.stopSurfaceView();
            }
        }
    }

    public void connectRtmp(String streamName, String baseUrl, int userId, AudioRecorder.RecordListener listener, boolean useVideo, boolean useAudio) {
        // The streamer is created on the caller's thread, so effect callbacks can reach it before
        // the connect below finishes.
        rtmpPlayer = new RtmpStreamer(cameraView, baseUrl, userId, listener, 1);
        new Thread("rtmp") {
            @Override
            public void run() {
                // Read into a local so the null check and the connect call use the same instance
                // even if disconnectRtmp clears the field meanwhile.
                RtmpStreamer player = rtmpPlayer;
                if (player != null) {
                    connected = player.connect(streamName, KRoomTopLayout.this, useVideo, useAudio) == 0;
                }
                AppLogger.debug("KRoomTopLayout", streamName + " connect : " + connected);
            }
        }.start();
    }

    @Override
    public void onError(int code, boolean stopWork) {
        // Called on the streamer's thread: the toast and leaving the mic, which may show a toast
        // of its own, go through the handler to the main thread.
        handler.sendEmptyMessage(125);
        handler.post(new Runnable() {
            @Override
            public void run() {
                leaveMic();
            }
        });
    }

    @Override
    public void onProgress(long progress, long max, long speed, String threadName) {

    }

    @Override
    public void onFinished(long totaltime, int responseCode, long len, String fileName) {

    }

    @Override
    public void onEvent(EventBus.EventMessage message) {
        switch (message.code) {
            case 102:
                // message.data must be a list of image keys for showImages and payloadH carries
                // the user id.
                ArrayList<String> photos = (ArrayList<String>) message.data;
                int userId = (int) message.payloadH;
                KMicItem firstMicItem = KMicJNI.fetchFirstMicItem();
                // Photos are shown only for the user who holds the first mic item; any other
                // user's event is ignored.
                if (firstMicItem == null || firstMicItem.getUid() != userId) {
                    return;
                }
                showImages(photos);
                break;
        }
    }

    @Override
    public void onReset() {
        resetVolume();
    }

    @Override
    public void onPitchChanged(int vol) {
        // Pitch sets contrast on a video mic and capture volume on an audio mic, the same pair
        // resetVolume sets back to 0.
        if (currentMic != null && currentMic.isVideo()) {
            if (rtmpPlayer != null && !rtmpPlayer.isEncoderIdle()) {
                rtmpPlayer.setContrast(vol);
            }
        } else {
            if (audioRecorder != null && !audioRecorder.isIdle()) {
                audioRecorder.setCaptureVolume(vol);
            }
        }
    }

    @Override
    public boolean onError(IMediaPlayer mp, int what, int extra) {
        // Returns false, leaving the error unhandled as far as the player is concerned.
        return false;
    }

    @Override
    public void onPrepared(IMediaPlayer mp) {

    }

    @Override
    public void onCameraOpenFailed() {

    }

    @Override
    public void onMusicVolumeChanged(float gain) {
        // Music gain sets saturation on a video mic and accompany volume on an audio mic, the pair
        // resetVolume sets back to 1.
        if (currentMic != null && currentMic.isVideo()) {
            if (rtmpPlayer != null && !rtmpPlayer.isEncoderIdle()) {
                rtmpPlayer.setSaturation(gain);
            }
        } else {
            if (audioRecorder != null && !audioRecorder.isIdle()) {
                audioRecorder.setAccompanyVolume(gain);
            }
        }
    }

    @Override
    public void onStatus(String status) {

    }


    /**
     * Owns its own looper for player work: code 0 releases the player fully and quits, code 3
     * forwards a URL to the UI handler to start playing, and code 4 stops playback and then asks
     * the UI handler to hide the view.
     */
    public class LooperThread extends Thread {
        public Handler handler;

        @Override
        public void run() {
            super.run();
            // Prepared before the Handler is built so that handler binds to this thread's looper.
            Looper.prepare();
            handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    switch (msg.what) {
                        case 0:
                            AppLogger.debug("=========KroomTopLayout=======", "ijkview 开始释放");
                            if (ijkView != null) {
                                synchronized (ijkView) {
                                    if (ijkView != null) {
                                        ijkView.setOnPreparedListener(null);
                                        ijkView.setOnErrorListener(null);
                                        ijkView.stopPlayback();
                                        ijkView.release(true);
                                        ijkView.stopBackgroundPlay();
                                        // Cleared inside the lock so the UI handler's null checks
                                        // see the player as gone.
                                        ijkView = null;
                                    }
                                    // The loop only quits when ijkView was non-null at the outer
                                    // check; otherwise the thread keeps running.
                                    Looper.myLooper().quit();
                                }
                            }
                            AppLogger.debug("=========KroomTopLayout=======", "ijkview 释放完成");
                            break;
                        case 3:
                            if (KRoomTopLayout.this.handler != null) {
                                Message.obtain(KRoomTopLayout.this.handler, 3, msg.obj).sendToTarget();
                            }
                            break;
                        case 4:
                            // Unlike code 0 this keeps the ijkView reference and leaves the loop
                            // running.
                            if (ijkView != null) {
                                ijkView.stopPlayback();
                                ijkView.release(true);
                                ijkView.stopBackgroundPlay();
                                if (KRoomTopLayout.this.handler != null)
                                    KRoomTopLayout.this.handler.sendEmptyMessage(4);
                            }
                            break;
                        default:
                    }
                }
            };
            Looper.loop();
            // Reached after quit; clearing the field tells senders the thread no longer takes
            // messages.
            handler = null;
        }
    }
}
