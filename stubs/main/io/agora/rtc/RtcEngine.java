/*
 * Stand-in for the Agora RTC SDK (3.x) voice engine; the served SDK needs native libraries. It
 * carries no audio: it accepts the calls and reports joining a channel to the event handler on the
 * main thread. Methods answer 0 for success or a negative error code.
 */
package io.agora.rtc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import java.util.Random;

public class RtcEngine {

    public static final int ERR_INVALID_ARGUMENT = -2;
    public static final int ERR_JOIN_CHANNEL_REJECTED = -17;

    private final IRtcEngineEventHandler handler;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Random random = new Random();

    private String channel;

    private RtcEngine(IRtcEngineEventHandler handler) {
        this.handler = handler;
    }

    public static synchronized RtcEngine create(Context context, String appId, IRtcEngineEventHandler handler)
            throws Exception {
        if (context == null || TextUtils.isEmpty(appId)) {
            throw new IllegalArgumentException("context and app id are required");
        }
        return new RtcEngine(handler);
    }

    public int setLogFile(String filePath) {
        return 0;
    }

    public int setChannelProfile(int profile) {
        return 0;
    }

    public int setClientRole(int role) {
        return 0;
    }

    public int setAudioProfile(int profile, int scenario) {
        return 0;
    }

    public int setRecordingAudioFrameParameters(int sampleRate, int channel, int mode, int samplesPerCall) {
        return sampleRate > 0 && channel > 0 && samplesPerCall > 0 ? 0 : ERR_INVALID_ARGUMENT;
    }

    public int setPlaybackAudioFrameParameters(int sampleRate, int channel, int mode, int samplesPerCall) {
        return sampleRate > 0 && channel > 0 && samplesPerCall > 0 ? 0 : ERR_INVALID_ARGUMENT;
    }

    public int enableAudioVolumeIndication(int interval, int smooth) {
        return 0;
    }

    public int muteLocalAudioStream(boolean muted) {
        return 0;
    }

    public int muteAllRemoteAudioStreams(boolean muted) {
        return 0;
    }

    public synchronized int joinChannel(String token, String channelName, String optionalInfo, int optionalUid) {
        if (TextUtils.isEmpty(channelName)) {
            return ERR_INVALID_ARGUMENT;
        }
        if (channel != null) {
            return ERR_JOIN_CHANNEL_REJECTED;
        }
        channel = channelName;
        final String joined = channel;
        // A uid of 0 gets a random nonzero uid here, while the Agora SDK has the uid assigned on
        // joining.
        final int joinedUid = optionalUid != 0 ? optionalUid : 1 + random.nextInt(Integer.MAX_VALUE - 1);
        final long start = SystemClock.elapsedRealtime();
        // Success is posted with no connection made, whereas the Agora SDK reports it only after
        // the join is accepted.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (handler != null) {
                    handler.onJoinChannelSuccess(joined, joinedUid, (int) (SystemClock.elapsedRealtime() - start));
                }
            }
        });
        return 0;
    }

    public synchronized int renewToken(String token) {
        return TextUtils.isEmpty(token) ? ERR_INVALID_ARGUMENT : 0;
    }

    public synchronized int leaveChannel() {
        // Reports nothing, unlike the Agora SDK, which calls onLeaveChannel once left.
        channel = null;
        return 0;
    }
}
