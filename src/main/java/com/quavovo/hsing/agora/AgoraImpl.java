/*
 * Wraps one shared Agora RtcEngine for joining a voice channel, declares native functions, and
 * runs an automatic reconnect loop. joinChannel stores the token, channel and music mode. Error,
 * warning and interruption events notify the ChannelListener and post Handler messages that either
 * rejoin (what 1) or report a final loss (what 0). A join or rejoin success cancels those messages
 * and resets the retry state, and stopChannel sets stopped so later events are ignored. setPaused
 * forces the mic muted and later restores the requested state.
 */
package com.quavovo.hsing.agora;

import JNI.pack.KRoomJNI;

import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;

import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.utils.Analytics;
import com.quavovo.hsing.utils.RadioQaReporter;

import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;

import java.io.File;

/**
 * Agora 音频服务单例
 */
public class AgoraImpl {

    private RtcEngine engine;

    /**
     * Rejoin attempts made in the current outage; the Handler raises it before each rejoin, and a
     * join, a rejoin or stopChannel resets it to 0.
     */
    private int retryCount = 0;
    private Object lock = new Object();
    /**
     * Stays true until the first successful join after creation or stopChannel; passed to
     * onJoinSuccess as isFirst.
     */
    private boolean firstJoin = true;
    private boolean micMuted;
    private boolean savedMicMuted;
    private boolean paused;
    /**
     * Set once the listener has received onConnectionLost(false), so an outage is reported only
     * once until a join succeeds or stopChannel runs.
     */
    private boolean reconnecting = false;
    private boolean musicMode = false;
    private String channelName;
    private String token;
    private ChannelListener callback;
    private boolean stopped;
    private boolean remoteMuted;

    private final IRtcEngineEventHandler engineEventHandler = new IRtcEngineEventHandler() {

        // Does nothing if a rejoin is already queued, so errors during the wait are not counted.
        // With retryCount 0, 1 or 2 it queues a rejoin in 10 s; at 3 it sends what 0 at once, so
        // three failed rejoins end in onConnectionLost(true).
        private void scheduleRetry(){
            if (handler.hasMessages(1)) return;
            if (retryCount < 3) {
                handler.removeCallbacksAndMessages(null);
                handler.sendEmptyMessageDelayed(1, 10000);
            } else {
                handler.removeCallbacksAndMessages(null);
                handler.sendEmptyMessage(0);
            }
        }

        @Override
        public void onAudioQuality(int uid, int quality, short delay, short lost) {
            super.onAudioQuality(uid, quality, delay, lost);
            if (stopped) return;
            if(Analytics.getConfig().radioVideoQa != 0) qualityMonitor.addVideoQa(uid, quality, delay, lost);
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
            // Replaces any queued rejoin with a 30 s deadline; unless a join or rejoin succeeds
            // first and clears it, the listener gets onConnectionLost(true).
            handler.removeCallbacksAndMessages(null);
            handler.sendEmptyMessageDelayed(0, 30000);
        }

        @Override
        public void onError(int err) {
            super.onError(err);
            if (stopped) return;
            // Codes missing from the map read as false, so each one is reported unless it is
            // mapped to true; both maps are cleared on every join.
            Boolean ignored = ignoredErrors.get(err, false);
            if (!ignored) Analytics.reportWithParam("agora_error_warn", "error", "" + err);
            switch (err) {
                case 109:
                    // For code 109 a new key is requested from the native layer and no retry is
                    // scheduled.
                    KRoomJNI.getDynamicKey();
                    break;
                case 102:
                case 110:
                case 17:
                    // The lock keeps the check, the notify and scheduleRetry together, so this
                    // path and onWarning cannot both notify or queue for the same outage.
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

        @Override
        public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
            super.onJoinChannelSuccess(channel, uid, elapsed);
            if (stopped) return;
            if (callback != null) {
                // firstJoin is cleared only when a listener received the event, so a join with no
                // listener still counts as the first one next time.
                callback.onJoinSuccess(false, firstJoin);
                firstJoin = false;
            }
            handler.removeCallbacksAndMessages(null);
            retryCount = 0;
            reconnecting = false;
        }

        @Override
        public void onNetworkQuality(int uid, int txQuality, int rxQuality) {
            super.onNetworkQuality(uid, txQuality, rxQuality);
            if (stopped) return;
            if(Analytics.getConfig().radioQa != 0) qualityMonitor.addAudioQa(txQuality, rxQuality);
        }

        @Override
        public void onRejoinChannelSuccess(String channel, int uid, int elapsed) {
            super.onRejoinChannelSuccess(channel, uid, elapsed);
            if (stopped) return;
            if (callback != null) callback.onJoinSuccess(true, false);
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

    /**
     * Field initializers, including handler and the event handler, run before this body. If engine
     * creation or log setup throws, the exception is only printed and engine stays null.
     */
    private AgoraImpl() {
        try {
            engine = RtcEngine.create(HSingApplication.getInstance(), "YOUR_AGORA_APP_ID", engineEventHandler);
            File log = new File(Environment.getExternalStorageDirectory() + "/agora");
            if (!log.exists()) log.mkdirs();
            engine.setLogFile(Environment.getExternalStorageDirectory() + "/agora/agora.log");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static {
        // Loaded when the class initializes, before any of its native methods can be called.
        System.loadLibrary("apm-encryption");
    }

    /**
     * rejoin is true for onRejoinChannelSuccess, and isFirst is true on the first join since
     * creation or stopChannel. onConnectionLost(false) marks the start of an outage;
     * onConnectionLost(true) marks exhausted retries or the 30 s deadline. onMuteChanged is called
     * only through notifyMute.
     */
    public static interface ChannelListener {

        public void onJoinSuccess(boolean rejoin, boolean isFirst);

        public void onVolumeIndication(IRtcEngineEventHandler.AudioVolumeInfo[] speakers);

        public void onMuteChanged(boolean local);

        public void onConnectionLost(boolean stopOnFail);
    }

    public static native void destroySoundChanger();

    public static native void setReverbType(int reverbType);

    public static native void createSoundChanger(int reverbType, int type);

    /**
     * 获得远程静音变量
     */
    public boolean isRemoteMuted() {
        return remoteMuted;
    }

    public static native void setHeadsetState(boolean headsetState);

    public static native void newSongPrepare();

    public static native void setPitch(float pitch);

    public static native void setVolume(float buff, float buff1);

    public static native void initReverb(int channels, float gain, int delay, int decay);

    public static native void setCallBack(SoundCallback callBack);

    public static native boolean pushData(byte[] Music, int Musicsize, byte[] outbuf, int outSize);

    public static native void release();

    public static native void releaseReverb();

    public static native void enableListener(boolean status);

    /**
     * Maps codes 0 to 3 to themselves and codes 5 to 9 down by one, so 6 gives 5; 4 and any other
     * value give 100.
     */
    public static int toQualityLevel(int txQuality) {
        switch (txQuality) {
            case 0:
                return 0;
            case 1:
                return 1;
            case 2:
                return 2;
            case 3:
                return 3;
            case 5:
                return 4;
            case 6:
                return 5;
            case 7:
                return 6;
            case 8:
                return 7;
            case 9:
                return 8;
            default:
                return 100;
        }
    }

    private SparseArray<Boolean> ignoredErrors = new SparseArray<>();
    private SparseArray<Boolean> ignoredWarnings = new SparseArray<>();
    private RadioQaReporter qualityMonitor = new RadioQaReporter();

    private static volatile AgoraImpl instance;

    /**
     * Built with the no-argument Handler, so messages run on the Looper of the thread that first
     * calls getInstance. what 1 rejoins with the stored token, channel and mode; what 0 reports
     * the final loss.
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
                    retryCount++;
                    joinChannel(token, channelName, musicMode);
                    break;
            }
        }
    };

    public static AgoraImpl getInstance() {
        if (instance == null) {
            synchronized (AgoraImpl.class) {
                if (instance == null) instance = new AgoraImpl();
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
     * stopped is set first so events that arrive while leaving are ignored; resetting the retry
     * state and clearing the Handler stops a queued rejoin from putting the client back in the
     * channel.
     */
    public void stopChannel() {
        stopped = true;
        firstJoin = true;
        reconnecting = false;
        retryCount = 0;
        handler.removeCallbacksAndMessages(null);
        engine.leaveChannel();
        enableListener(false);
    }

    /**
     * Leaves retryCount unchanged, so a rejoin started by the Handler keeps its attempt count;
     * later automatic rejoins reuse the token and channel stored here.
     */
    public void joinChannel(String token, String channelName, boolean isMusic) {
        stopped = false;
        qualityMonitor.reset();
        musicMode = isMusic;
        ignoredErrors.clear();
        ignoredWarnings.clear();
        this.channelName = channelName;
        this.token = token;

        engine.setChannelProfile(1);

        engine.setRecordingAudioFrameParameters(44100, 2, 2, 1024);
        engine.setPlaybackAudioFrameParameters(44100, 2, 2, 1024);
        engine.setClientRole(1);
        // The local stream starts muted until setMicMuted(false) or a resume from setPaused
        // unmutes it.
        engine.muteLocalAudioStream(true);

        if (isMusic) {
            engine.setAudioProfile(3, 4);
        } else {
            engine.setAudioProfile(1, 4);
        }

        engine.joinChannel(token, channelName, null, HSingApplication.getInstance().getUid());
        engine.enableAudioVolumeIndication(200, 3);
        enableListener(true);
    }

    /**
     * Requires a listener from setCallback, because it is called without a null check.
     */
    public void notifyMute(boolean mute){
        callback.onMuteChanged(mute);
    }


    /**
     * While paused the request is only remembered, and the mic stays muted until setPaused(false)
     * applies it.
     */
    public void setMicMuted(boolean mute) {
        if (paused) {
            savedMicMuted = mute;
        } else {
            applyMicMute(mute);
        }
    }

    public void setCallback(ChannelListener callback) {
        this.callback = callback;
    }

    /**
     * Also drops queued rejoin and loss messages, so no retry runs after the listener is gone.
     */
    public void clearCallback() {
        this.callback = null;
        this.handler.removeCallbacksAndMessages(null);
        remoteMuted = false;
    }

    /**
     * remoteMuted changes even when the engine call fails; the method returns true only when the
     * engine returned 0.
     */
    public boolean muteAllRemoteAudio(boolean mute) {
        remoteMuted = mute;
        return engine.muteAllRemoteAudioStreams(mute) == 0;
    }

    public void renewToken(String token) {
        this.token = token;
        engine.renewToken(this.token);
    }

    /**
     * Repeated calls with the same value do nothing, so a second pause cannot overwrite the saved
     * state with the forced mute. For example, with the mic open, a pause saves false and mutes; a
     * resume calls setMicMuted(false) and reopens the mic.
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
}
