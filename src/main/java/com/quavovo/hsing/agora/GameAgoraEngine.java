/*
 * Wraps one shared Agora RtcEngine for game rooms, with join, mute and pause handling like
 * AgoraImpl but its own retry counting. joinChannel stores the token and channel. Errors and
 * warnings notify the GameChannelListener once per outage and let scheduleRetry queue Handler
 * messages that rejoin (what 1) or report a final loss (what 0). A join or rejoin success clears
 * pending messages and the retry state, and leaveChannel sets stopped so later events are ignored.
 */
package com.quavovo.hsing.agora;

import JNI.pack.KRoomJNI;

import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;

import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.utils.Analytics;

import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;

import java.io.File;

/**
 * 游戏房间的 Agora 音频服务单例
 */
public class GameAgoraEngine {

    private RtcEngine engine;

    private int retryCount = 0;
    private Object lock = new Object();
    private boolean micMuted;
    private boolean savedMicMuted;
    private boolean paused;
    private boolean reconnecting = false;
    private String channelName;
    private String token;
    private GameChannelListener callback;
    private boolean stopped;

    private final IRtcEngineEventHandler engineEventHandler = new IRtcEngineEventHandler() {

        // Counts each failure itself: values 1 to 3 queue a rejoin in 10 s, and the fourth resets
        // the count to 0 and reports onConnectionLost(true) at once. There is no pending check, so
        // every error inside the 10 s window counts, and four quick errors end the retries.
        private void scheduleRetry(){
            retryCount ++;
            if (retryCount < 4) {
                handler.removeCallbacksAndMessages(null);
                handler.sendEmptyMessageDelayed(1, 10000);
            } else {
                retryCount = 0;
                handler.removeCallbacksAndMessages(null);
                handler.sendEmptyMessage(0);
            }
        }

        @Override
        public void onAudioVolumeIndication(AudioVolumeInfo[] speakers, int totalVolume) {
            super.onAudioVolumeIndication(speakers, totalVolume);
            if (stopped) return;
            if (callback != null) callback.onVolumeIndication(speakers);
        }

        @Override
        public void onConnectionInterrupted() {
            super.onConnectionInterrupted();
            if (stopped) return;
            if (callback != null && !reconnecting) {
                reconnecting = true;
                callback.onConnectionLost(false);
            }
            handler.removeCallbacksAndMessages(null);
            // Replaces any queued rejoin with a 30 s deadline that reports onConnectionLost(true)
            // unless a join or rejoin succeeds first.
            handler.sendEmptyMessageDelayed(0, 30000);
        }

        @Override
        public void onError(int err) {
            super.onError(err);
            if (stopped) return;
            // Codes missing from the map read as false, so each one is reported; both maps are
            // cleared on every join.
            Boolean ignored = ignoredErrors.get(err, false);
            if (!ignored) Analytics.reportWithParam("agora_error_warn", "error", "" + err);
            switch (err) {
                case 109:
                    KRoomJNI.getDynamicKey();
                    break;
                case 102:
                case 110:
                case 17:
                    synchronized (lock) {
                        // retryCount is 0 only before the first failure of an outage, since
                        // scheduleRetry raises it right after; together with reconnecting, this
                        // reports the outage once.
                        if (callback != null && retryCount == 0 && !reconnecting) {
                            reconnecting = true;
                            callback.onConnectionLost(false);
                        }
                        scheduleRetry();
                    }
                    break;
            }
        }

        @Override
        public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
            super.onJoinChannelSuccess(channel, uid, elapsed);
            if (stopped) return;
            if (callback != null) {
                callback.onJoinSuccess(false);
            }
            handler.removeCallbacksAndMessages(null);
            retryCount = 0;
            reconnecting = false;
        }

        @Override
        public void onNetworkQuality(int uid, int txQuality, int rxQuality) {
            super.onNetworkQuality(uid, txQuality, rxQuality);
        }

        @Override
        public void onRejoinChannelSuccess(String channel, int uid, int elapsed) {
            super.onRejoinChannelSuccess(channel, uid, elapsed);
            if (stopped) return;
            if (callback != null) callback.onJoinSuccess(true);
            handler.removeCallbacksAndMessages(null);
            retryCount = 0;
            reconnecting = false;
        }

        @Override
        public void onWarning(int warn) {
            super.onWarning(warn);
            if (stopped) return;
            Boolean ignored = ignoredWarnings.get(warn, false);
            if (!ignored) Analytics.reportWithParam("agora_error_warn", "warn", "" + warn);
            switch (warn) {
                case 104:
                case 103:
                case 105:
                case 106:
                case 107:
                    synchronized (lock) {
                        if (callback != null && retryCount == 0 && !reconnecting) {
                            reconnecting = true;
                            callback.onConnectionLost(false);
                        }
                        scheduleRetry();
                    }
                    break;
            }
        }
    };


    private SparseArray<Boolean> ignoredErrors = new SparseArray<>();
    private SparseArray<Boolean> ignoredWarnings = new SparseArray<>();

    private static volatile GameAgoraEngine instance;

    /**
     * No-argument Handler, so messages run on the Looper of the thread that first calls
     * getInstance.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    if (callback != null) {
                        callback.onConnectionLost(true);
                    }
                    break;
                case 1:
                    // Rejoins with the stored token and channel; scheduleRetry keeps the attempt
                    // count, not this handler.
                    joinChannel(token, channelName);
                    break;
            }
        }
    };

    /**
     * Creation errors are only printed, which leaves engine null; the log goes to
     * agora/game_agora.log on external storage after the directory is created.
     */
    private GameAgoraEngine() {
        try {
            engine = RtcEngine.create(HSingApplication.getInstance(), "YOUR_AGORA_APP_ID", engineEventHandler);
            File log = new File(Environment.getExternalStorageDirectory() + "/agora");
            if (!log.exists()) log.mkdirs();
            engine.setLogFile(Environment.getExternalStorageDirectory() + "/agora/game_agora.log");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static GameAgoraEngine getInstance() {
        if (instance == null) {
            synchronized (GameAgoraEngine.class) {
                if (instance == null) instance = new GameAgoraEngine();
            }
        }
        return instance;
    }

    private void applyMicMute(boolean mute) {
        if (mute) {
            micMuted = true;
            engine.muteLocalAudioStream(true);
        } else {
            micMuted = false;
            engine.muteLocalAudioStream(false);
        }
    }

    /**
     * Requires a listener to be set, because it is called without a null check.
     */
    public void notifyMute(boolean mute){
        callback.onMuteChanged(mute);
    }

    /**
     * Clears the listener only if it is the one passed in, so an older listener cannot remove a
     * newer one; pending retry and loss messages are dropped either way.
     */
    public void removeCallback(GameChannelListener gameChannelListener) {
        if(callback == gameChannelListener){
            callback = null;
        }
        this.handler.removeCallbacksAndMessages(null);
    }

    /**
     * Leaves retryCount unchanged so Handler rejoins keep their count; the local stream starts
     * muted and always uses the same audio profile.
     */
    public void joinChannel(String token, String channelName) {
        stopped = false;
        ignoredErrors.clear();
        ignoredWarnings.clear();
        this.channelName = channelName;
        this.token = token;

        engine.setChannelProfile(1);

        engine.setRecordingAudioFrameParameters(44100, 2, 2, 1024);
        engine.setPlaybackAudioFrameParameters(44100, 2, 2, 1024);
        engine.setClientRole(1);
        engine.muteLocalAudioStream(true);
        engine.setAudioProfile(1, 4);

        engine.joinChannel(token, channelName, null, HSingApplication.getInstance().getUid());
        // Volume reports every 200 ms drive onVolumeIndication.
        engine.enableAudioVolumeIndication(200, 3);
    }


    public void setCallback(GameChannelListener callback) {
        this.callback = null;
        this.callback = callback;
    }

    /**
     * Pausing saves the current mute state and forces mute, and resuming reapplies it. Repeated
     * calls with the same value are ignored, so the saved state is kept.
     */
    public void setPaused(boolean paused) {
        if (this.paused == paused) return;
        this.paused = paused;
        if (paused) {
            savedMicMuted = micMuted;
            applyMicMute(true);
        } else {
            setMicMuted(savedMicMuted);
        }
    }

    /**
     * stopped is set before leaving so late events are ignored, and any queued rejoin is
     * cancelled.
     */
    public void leaveChannel() {
        stopped = true;
        retryCount = 0;
        handler.removeCallbacksAndMessages(null);
        engine.leaveChannel();
        reconnecting = false;
    }

    /**
     * While paused only the saved state changes; the mic stays muted until resume.
     */
    public void setMicMuted(boolean mute) {
        if (paused) {
            savedMicMuted = mute;
        } else {
            applyMicMute(mute);
        }
    }

    /**
     * Stored so that automatic rejoins use the new token.
     */
    public void renewToken(String token) {
        this.token = token;
        engine.renewToken(this.token);
    }

    /**
     * rejoin is true when the engine reports a rejoin rather than a fresh join.
     * onConnectionLost(false) starts an outage, and onConnectionLost(true) marks exhausted retries
     * or the 30 s deadline. onMuteChanged is called only through notifyMute.
     */
    public static interface GameChannelListener {

        public void onJoinSuccess(boolean rejoin);

        public void onVolumeIndication(IRtcEngineEventHandler.AudioVolumeInfo[] speakers);

        public void onMuteChanged(boolean local);

        public void onConnectionLost(boolean stopOnFail);
    }
}
