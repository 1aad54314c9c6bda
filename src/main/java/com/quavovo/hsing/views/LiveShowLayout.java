/*
 * Hosts the live-show screen: a filtered camera preview, an IJK video player, a countdown image
 * and a top bar. It shows the local camera when the current mic item is the user's own and the
 * remote video otherwise. showMic, startLive and finishShow only post messages to uiHandler, which
 * does the view work on the constructing thread. A separate LooperThread stops and releases the
 * player and forwards play requests back to uiHandler. startLive shows the layout, runs a
 * three-second countdown and then connects an RtmpStreamer on its own thread; stopLive disconnects
 * it and fades the layout out.
 */
package com.quavovo.hsing.views;

import JNI.pack.KMicJNI;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.cwj.hsing.R;
import com.ixnono.magicfilter.widget.FilterEventListener;
import com.ixnono.magicfilter.widget.MagicCameraView;
import com.quavovo.hsing.ijk.IjkVideoView;
import com.quavovo.hsing.model.KMicItem;
import com.quavovo.hsing.utils.Analytics;
import com.quavovo.hsing.utils.AppLogger;
import com.quavovo.hsing.utils.BitmapUtils;
import com.quavovo.hsing.utils.AppPrefs;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.listener.OnFinishShowListener;
import app.audio2.AudioRecorder;
import app.codec.RtmpStreamer;

import org.lasque.tusdk.api.video.preproc.filter.TuSDKFilterEngine;

import tv.danmaku.ijk.media.player.IMediaPlayer;

public class LiveShowLayout extends RelativeLayout implements FilterEventListener, IMediaPlayer.OnErrorListener,
        IMediaPlayer.OnPreparedListener, RtmpStreamer.StatusListener {
    /**
     * Background thread with its own Looper. Messages can be posted to it only while its loop is
     * running.
     */
    public class LooperThread extends Thread {
        /**
         * Null until run has prepared the looper, and set back to null after the loop ends.
         */
        public Handler handler;

        @Override
        public void run() {
            super.run();
            Looper.prepare();
            handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    Message message;
                    switch (msg.what) {
                        // Detaches this layout's listeners, tears the player down and drops the
                        // reference, then quits this thread's looper so run returns.
                        case MSG_RELEASE:
                            AppLogger.debug("=========LiveShowLayout=======", "ijkview \u5f00\u59cb\u91ca\u653e");
                            // Locks the player object, which is the same monitor uiHandler holds
                            // while starting playback, so start and release do not interleave.
                            synchronized (videoView) {
                                if (videoView != null) {
                                    videoView.setOnPreparedListener(null);
                                    videoView.setOnErrorListener(null);
                                    videoView.stopPlayback();
                                    videoView.release(true);
                                    videoView.clearRender();
                                    videoView = null;
                                }
                                Looper.myLooper().quit();
                            }
                            AppLogger.debug("=========LiveShowLayout=======", "ijkview \u91ca\u653e\u5b8c\u6210");
                            break;
                        // The worker does no player work here; it hands the URL in msg.obj back to
                        // uiHandler, which starts playback on its own thread.
                        case MSG_START_REC_PLAY_VIDEO:
                            if (uiHandler != null) {
                                message = Message.obtain(uiHandler, MSG_START_REC_PLAY_VIDEO, msg.obj);
                                message.sendToTarget();
                            }
                            break;
                        // Stops and releases the player on this thread, then asks uiHandler to
                        // detach the render and hide the view.
                        case MSG_STOP_VIDEO:
                            if (videoView != null) {
                                videoView.stopPlayback();
                                videoView.release(true);
                                videoView.clearRender();
                                if (uiHandler != null) {
                                    uiHandler.sendEmptyMessage(MSG_STOP_VIDEO);
                                }
                            }
                            break;
                    }
                }
            };
            Looper.loop();
            handler = null;
        }
    }

    /**
     * Message codes shared by both handlers: the worker handles 0, 3 and 4, and uiHandler handles
     * 2, 3, 4 and 123 to 126.
     */
    private static final int MSG_RELEASE = 0;
    private static final int MSG_PAUSE_PLAY = 2;
    private static final int MSG_START_REC_PLAY_VIDEO = 3;
    private static final int MSG_STOP_VIDEO = 4;
    private static final int MSG_SHOW_LAYOUT = 124;
    private static final int MSG_HIDDEN_LAYOUT_SHOW_AUDIO = 125;
    private static final int MSG_RTMP_COUNTDOWN = 126;
    private static final int MSG_SET_FILTER = 123;
    private RtmpStreamer pusher = null;
    private View topView;
    private IjkVideoView videoView;
    private OnFinishShowListener listener;
    private Handler uiHandler;
    private MagicCameraView cameraView;
    private ImageView countdownView;
    public LooperThread worker = new LooperThread();
    private KMicItem currentMic;
    private Bitmap background;
    private String rtmpUrl;
    private AudioRecorder.RecordListener rtmpConfig;
    /**
     * Starts one above the first digit shown, because each countdown tick decrements before
     * drawing. It is reset to 4 when the countdown ends or is cancelled.
     */
    private int countdownValue = 4;
    /**
     * True while the fade-out runs, so a second hide request during the fade is ignored.
     */
    private boolean hiding = false;

    /**
     * uiHandler is created without a Looper argument, so it is bound to the thread that constructs
     * this view.
     */
    public LiveShowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        worker.start();
        uiHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                case MSG_START_REC_PLAY_VIDEO:
                    // Reads the field into a local first because the worker may set videoView to
                    // null. The null check is repeated inside the lock for the same reason.
                    final IjkVideoView playView = videoView;
                    if (playView == null) {
                        break;
                    }
                    synchronized (playView) {
                        if (null != videoView && !videoView.isPlaying()) {
                            videoView.setRender(2);
                            videoView.setVisibility(VISIBLE);
                            videoView.setVideoURI(Uri.parse((String) msg.obj));
                            videoView.setOnErrorListener(LiveShowLayout.this);
                            videoView.setOnPreparedListener(LiveShowLayout.this);
                            videoView.start();
                        }
                    }
                    break;
                case MSG_PAUSE_PLAY:
                    if (videoView != null) {
                        videoView.pausePlayback();
                    }
                    break;
                // Each tick decrements and reschedules itself one second later. 4 becomes 3 and
                // shows countdown_03, then 02, then 01. The fourth tick reaches 0, hides the image
                // and starts streaming, about three seconds after startLive.
                case MSG_RTMP_COUNTDOWN:
                    countdownValue--;
                    if (countdownValue > 0) {
                        if (countdownValue == 3) {
                            countdownView.setVisibility(View.VISIBLE);
                            countdownView.setBackgroundResource(R.drawable.countdown_03);
                        } else if (countdownValue == 2) {
                            countdownView.setBackgroundResource(R.drawable.countdown_02);
                        } else if (countdownValue == 1) {
                            countdownView.setBackgroundResource(R.drawable.countdown_01);
                        }
                        uiHandler.sendEmptyMessageDelayed(MSG_RTMP_COUNTDOWN, 1000);
                    } else {
                        countdownView.setVisibility(View.GONE);
                        countdownValue = 4;

                        //开播
                        pusher = new RtmpStreamer(cameraView, rtmpConfig, 2);
                        // connect runs off the UI thread, and this layout is passed in as the
                        // streamer's status listener.
                        new Thread("rtmp") {
                            @Override
                            public void run() {
                                // Reads pusher into a local because disconnectRtmp may set the
                                // field to null while this thread starts.
                                RtmpStreamer streamer = pusher;
                                if (streamer != null) {
                                    streamer.connect(rtmpUrl,LiveShowLayout.this, false, false);
                                }
                            };
                        }.start();
                    }
                    break;
                case MSG_HIDDEN_LAYOUT_SHOW_AUDIO:
                    countdownView.setVisibility(View.GONE);
                    // A repeated finishShow does nothing once the layout is gone or already
                    // fading.
                    if (getVisibility() == VISIBLE && !hiding) {
                        if (listener != null) {
                            listener.onFinishShow();
                        }
                        hideLayout();
                    }
                    break;
                case MSG_SHOW_LAYOUT:
                    // A fresh sampled background bitmap is decoded for every show, and hideLayout
                    // and release recycle it.
                    background = BitmapUtils.decodeSampledBitmap(getResources(), R.drawable.bg_record, null);
                    setBackgroundDrawable(new BitmapDrawable(getResources(), background));
                    // Requires currentMic, which showMic sets before sending this message. For the
                    // user's own mic the camera preview is shown and resumed; for anyone else's
                    // mic the video view is shown.
                    if (currentMic.isMyMic()) {
                        cameraView.setVisibility(View.VISIBLE);
                        videoView.setVisibility(View.GONE);
                        cameraView.onResume();
                    } else {
                        cameraView.setVisibility(View.GONE);
                        videoView.setVisibility(View.VISIBLE);
                    }

                    showLayout(currentMic.isMyMic());
                    break;
                case MSG_STOP_VIDEO:
                    final IjkVideoView stopView = videoView;
                    if (stopView == null) {
                        break;
                    }
                    synchronized (stopView) {
                        if (null != videoView) {
                            videoView.setRender(0);
                            videoView.setVisibility(GONE);
                        }
                    }
                    break;
                case MSG_SET_FILTER:
                    // Applies the filter name saved under key_filtre_live, or NaturalWhitening
                    // when none is stored.
                    cameraView.setFilter(AppPrefs.getInstance().getString("key_filtre_live",
                            "NaturalWhitening"));
                    break;
                }
            };
        };
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Children are looked up only after inflation, so the handler cases and public methods
        // that touch them assume this has run. setType(2) and setFilterEvent configure the camera
        // view and route its filter events to this layout.
        videoView = (IjkVideoView) findViewById(R.id.liveshow_ijkView);
        countdownView = (ImageView) findViewById(R.id.kroom_liveshow_countdown);
        cameraView = (MagicCameraView) findViewById(R.id.liveshow_sv);
        cameraView.setType(2);
        cameraView.setFilterEvent(this);
        topView = findViewById(R.id.kroom_liveshow_top);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        super.onLayout(changed, l, t, r, b);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        MeasureSpec.getSize(widthMeasureSpec);
        MeasureSpec.getSize(heightMeasureSpec);
    }

    /*****
     * Tusdk
     */
    public void setDelegate(TuSDKFilterEngine.TuSDKFilterEngineDelegate D) {
        cameraView.setDelegate(D);
    }

    public void setFilter(String filter) {
        cameraView.setFilter(filter);
    }

    public void setOnFinishShowListener(OnFinishShowListener Listener) {
        listener = Listener;
    }

    /**
     * Hides the camera at once. When the layout is on screen, it fades the whole layout out over
     * 500 ms and cleans up when the animation ends; otherwise it cleans up immediately.
     */
    private void hideLayout() {
        if (cameraView != null && cameraView.getVisibility() == View.VISIBLE)
            cameraView.setVisibility(View.GONE);
        AlphaAnimation alphaAnir = new AlphaAnimation(1.0f, 0.0f);
        alphaAnir.setDuration(500);
        alphaAnir.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                hiding = false;
                LiveShowLayout.this.setVisibility(View.GONE);
                videoView.setVisibility(View.GONE);
                cameraView.onPause();

                // For the user's own mic, the item is removed through KMicJNI by its id. If that
                // call returns false, a toast is shown, the method returns early and currentMic is
                // kept.
                if (currentMic != null && currentMic.isMyMic()) {
                    if (!KMicJNI.removeItem(currentMic.getId(), 2)) {
                        Toast.makeText(getContext(), ResourceManager.getInstance().getString(R.string.hsing_net_fail),
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                    currentMic = null;
                }
                // The drawable is detached before the bitmap is recycled, so the view never draws
                // a recycled bitmap.
                LiveShowLayout.this.setBackgroundDrawable(null);
                if (background != null) {
                    background.recycle();
                    background = null;
                }
            }
        });

        if (isShown()) {
            hiding = true;
            startAnimation(alphaAnir);
        } else {
            LiveShowLayout.this.setVisibility(View.GONE);
            videoView.setVisibility(View.GONE);
            cameraView.onPause();
            if (currentMic != null && currentMic.isMyMic()) {
                if (!KMicJNI.removeItem(currentMic.getId(), 2)) {
                    Toast.makeText(getContext(), ResourceManager.getInstance().getString(R.string.hsing_net_fail),
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                currentMic = null;
            }
        }
    }

    /**
     * Synchronized so two callers cannot both disconnect the same streamer. The state string
     * returned by disconnect is logged and sent as an analytics report.
     */
    private synchronized void disconnectRtmp() {
        if (pusher != null) {
            String state = pusher.disconnect();
            pusher = null;
            AppLogger.debug("LiveShowLayout", "disconnect : " + state);
            Analytics.sendLogReport("ktv_liveshow_rtmp", state);
        }
    }

    /**
     * uiHandler is null afterwards, so showMic, finishShow and onFirstFrame must not be called
     * after this.
     */
    public void release() {
        // Drops every pending message, including a running countdown, before the handler is
        // discarded.
        uiHandler.removeCallbacksAndMessages(null);
        uiHandler = null;
        setBackgroundDrawable(null);

        if (background != null) {
            background.recycle();
            background = null;
        }
        // The camera methods below check cameraView for null, so they do nothing after release.
        if (cameraView != null) {
            cameraView.releaseCamera();
            cameraView = null;
        }
    }

    public void releaseCamera() {
        if (cameraView != null) {
            cameraView.releaseCamera();
        }
    }

    public void resumeCamera() {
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
        // Filter-event callback. It schedules MSG_SET_FILTER on uiHandler 50 ms later instead of
        // setting the filter inside the callback.
        uiHandler.sendEmptyMessageDelayed(MSG_SET_FILTER, 50);
    }

    /**
     * The stream is disconnected before the hide request is queued.
     */
    public void stopLive() {
        disconnectRtmp();
        finishShow();
    }

    public void flushCamera() {
        if (cameraView != null) {
            cameraView.flushCamera();
        }
    }

    public void showMic(KMicItem Mic) {
        currentMic = Mic;
        uiHandler.sendEmptyMessage(MSG_SHOW_LAYOUT);
    }

    /**
     * Removing the queued ticks means a countdown in progress cannot reach 0 and start streaming.
     * The value is reset so the next countdown again starts at 3.
     */
    public void finishShow() {
        uiHandler.removeMessages(MSG_RTMP_COUNTDOWN);
        countdownValue = 4;
        uiHandler.sendEmptyMessage(MSG_HIDDEN_LAYOUT_SHOW_AUDIO);
    }

    /**
     * Makes the layout visible, fades the top view from opaque to transparent over 500 ms, then
     * calls onShowStart(live). If the layout is not on screen, the listener is told at once
     * without animating.
     */
    private void showLayout(final boolean live) {
        AlphaAnimation alphaAnir = new AlphaAnimation(1.0f, 0.0f);
        alphaAnir.setDuration(500);
        // FillAfter keeps the top view transparent after the fade instead of restoring it.
        alphaAnir.setFillAfter(true);
        alphaAnir.setInterpolator(new LinearInterpolator());
        alphaAnir.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (listener != null) {
                    listener.onShowStart(live);
                }
            }
        });
        this.setVisibility(View.VISIBLE);
        if (isShown()) {
            topView.startAnimation(alphaAnir);
        } else {
            if (listener != null) {
                listener.onShowStart(live);
            }
        }

    }

    public void setMute(boolean mute) {
        if (videoView != null) {
            videoView.setMute(mute);
        }
    }

    /**
     * Stores the URL and recorder listener that the final countdown tick reads, then sends the
     * first tick with no delay.
     */
    private void startCountdown(String url, AudioRecorder.RecordListener confifg){
        rtmpUrl = url;
        rtmpConfig = confifg;
        uiHandler.sendEmptyMessageDelayed(MSG_RTMP_COUNTDOWN, 0);
    }

    /**
     * Both messages reach the same queue at the same time, so MSG_SHOW_LAYOUT is handled before
     * the first countdown tick. The push URL comes from the mic item's properties.
     */
    public void startLive(KMicItem currentMic2, AudioRecorder.RecordListener listener2) {
        showMic(currentMic2);
        startCountdown(currentMic2.getPropers().getRtmpPush(),listener2);
    }

    /**
     * Any error reported through this callback stops the live show: the stream is disconnected and
     * the layout is hidden.
     */
    @Override
    public void onError(int code, boolean release) {
        stopLive();
    }

    @Override
    public boolean onError(IMediaPlayer mp, int what, int extra) {
        // Returns false, reporting player errors as not handled here.
        return false;
    }

    @Override
    public void onPrepared(IMediaPlayer mp) {
    }

    @Override
    public void onStatus(String status) {
    }

    @Override
    public void onCameraOpenFailed() {
    }
}
