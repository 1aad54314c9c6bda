/*
 * Sends encoded audio and video to an RTMP server through native calls and manages the encoders
 * that feed it. connect chooses a bitrate and route from remote config according to mode,
 * connects, and, unless a stop arrived in the meantime, starts streaming. Starting creates an AAC
 * encoder, plus a RecordSession in mode 1 or an AudioCapture in mode 2. Video arrives from the
 * camera view through onEncodedVideoFrame and AAC frames through onEncodedAudioFrame; both are
 * written with the native RTMP calls, and native error codes either adjust bitrate and FPS or end
 * the stream.
 */
package app.codec;

import JNI.pack.LibRtmpInterface;

import android.text.TextUtils;
import android.util.Log;

import app.playback.AudioCapture;
import app.playback.OpusEncodeThread;
import app.playback.RecordSession;
import app.audio2.AudioRecorder;
import app.audio2.PlayerCallback;
import app.camera.gl.encoder.EncodeBufferCallback;

import com.ixnono.magicfilter.widget.MagicCameraView;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.request.LiveRouteFetcher;
import com.quavovo.hsing.utils.Analytics;
import com.quavovo.hsing.utils.AppLogger;

import java.util.Arrays;

public class RtmpStreamer implements AudioEncoder.AudioCallback, OpusEncodeThread.PcmSink, PlayerCallback, EncodeBufferCallback, AudioCapture.Listener {
    static String TAG = "RtmpVideo";
    public interface StatusListener {
        void onError(int code, boolean end); // real error
        void onStatus(String message); // reduce/optimize quality
    }
    private StatusListener statusListener = null;

    public interface StopListener {
        void onStopped();
    }
    /**
     * A two-byte AAC config sent ahead of each video parameter-set packet. It is static, so values
     * captured from one encoder's config frame are shared by every instance.
     */
    private static byte[] audioSpecConfig = {0x13, -112};

    /**
     * Cleared by a stop or by an unrecognized native error; while false, encoded frames are
     * dropped.
     */
    private boolean streaming = true;
    private int bitrate = 450000;
    private StopListener stopListener = null;
    MagicCameraView cameraView;
    private String url = null;
    private int serverPort = 0;
    private AudioRecorder.RecordListener encodeCallback = null;
    private boolean encoding = false;
    private Object lock = new Object();
    private boolean stopping;
    /**
     * While true, audio data is held back and the next key frame is sent as parameter sets. It is
     * set on start and whenever the bitrate level changes.
     */
    boolean needKeyFrame = true;
    boolean bitrateReduced = false;
    private int mode;

    public RtmpStreamer(MagicCameraView cameraView, String url, int serverPort, AudioRecorder.RecordListener encodeCallback, int mode) {
        this.cameraView = cameraView;
        this.cameraView.setEncodeBufCB(this);
        this.url = url;
        this.serverPort = serverPort;
        this.encodeCallback = encodeCallback;
        this.mode = mode;
        // Modes other than 1 and 2 keep the default of 450000.
        if (mode == 2) {
            bitrate = 600000;
        } else if (mode == 1) {
            bitrate = 450000;
        }
    }

    public RtmpStreamer(MagicCameraView cameraView, AudioRecorder.RecordListener encodeCallback, int mode) {
        this.cameraView = cameraView;
        this.cameraView.setEncodeBufCB(this);
        this.encodeCallback = encodeCallback;
        this.mode = mode;
        if (mode == 2) {
            bitrate = 600000;
        } else if (mode == 1) {
            bitrate = 450000;
        }
    }

    private void startStreaming(String url, int serverPort, boolean record, boolean serverAdjust) {
        streaming = true;
        needKeyFrame = true;
        createEncoders(url, serverPort, record, serverAdjust);
        onStreamStarted(bitrate);
    }

    private void onStreamStarted(int bitrate) {
        cameraView.setLiveBitrate(bitrate);
        cameraView.addEvent("RECORDING_START");
    }

    private void releaseEncoders() {
        if (videoEncoder != null) {
            videoEncoder.stop(true);
            videoEncoder = null;
        }

        if (hardwareEncoder != null) {
            hardwareEncoder.stopCapture();
            hardwareEncoder = null;
        }

        if (localRecorder != null) {
            localRecorder.stop();
            localRecorder = null;
        }
    }

    private void stopImmediately() {
        streaming = false;
        releaseEncoders();
        notifyStopped();
    }

    private void notifyStopped() {
        if (cameraView != null) {
            cameraView.addEvent("RECORDING_STOP_IMMEDIATE");
        }
    }

    /**
     * In modes 1 and 2, bitrate comes from remote config, and a non-empty fetched route replaces
     * the url argument for the connection. res 0 means connected. startStreaming is then given
     * this.url, the value passed to the constructor.
     */
    public int connect(String url, StatusListener listener, boolean record, boolean serverAdjust) {
        stopping = false;
        if (mode == 1) {
            bitrate = Analytics.getConfig().ktvRate;
            if (!TextUtils.isEmpty(LiveRouteFetcher.normalRoutes)) {
                url = LiveRouteFetcher.normalRoutes;
            }
        } else if (mode == 2) {
            bitrate = Analytics.getConfig().videoKtvRate;
            if (!TextUtils.isEmpty(LiveRouteFetcher.liveRoutes)) {
                url = LiveRouteFetcher.liveRoutes;
            }
        }

        int res = LibRtmpInterface.connectWithLock(url);
        this.statusListener = listener;
        Log.i(TAG, "connect rtmp server " + url + (res == 0 ? " (successful)" : " (failed)"));
        // disconnect sets stopping before it takes the lock. If it ran while connectWithLock was
        // blocking, this branch drops the new connection instead of starting encoders.
        synchronized (lock) {
            if (!stopping) {
                if (res == 0) {
                    startStreaming(this.url, serverPort, record, serverAdjust);
                }
            } else {
                LibRtmpInterface.disconnectWithLock();
            }
        }
        return res;
    }

    /**
     * Stops the encoders under the lock, then disconnects natively and returns that result.
     */
    public String disconnect() {
        stopping = true;
        synchronized (lock) {
            stopImmediately();
        }
        return LibRtmpInterface.disconnectWithLock();
    }

    public long getVideoBytes() {
        if(videoEncoder != null)
            return videoEncoder.getRecordPosition();
        return 0;
    }

    /**
     * Reads the session's playback position; returns 0 when no RecordSession exists, as in mode 2.
     */
    public long getAudioBytes() {
        if(videoEncoder != null)
            return videoEncoder.getPlaybackPosition();
        return 0;
    }

    public boolean isEncoderIdle() {
        if (videoEncoder == null)
            return true;
        return  videoEncoder.isIdle();
    }

    public void setContrast(float gain) {
        if (videoEncoder != null)
            videoEncoder.setCaptureVolume(gain);
    }

    public void setSaturation(float gain) {
        if (videoEncoder != null)
            videoEncoder.setAccompanyVolume(gain);
    }

    private void postFpsEvent(boolean reduce) {
        if (reduce) {
            EventBus.getInstance().post(new EventBus.EventMessage(-5));
        }
    }

    @Override
    public void onData(byte[] pcmData, int pts, int length) {
        // PCM goes to the RecordSession's accompaniment while encoding is set; otherwise it goes
        // to the AAC encoder, trimmed to length bytes.
        if (encoding && videoEncoder != null) {
            videoEncoder.feedAccompany(pcmData, length);
        } else if (localRecorder != null){
            localRecorder.encode(length == pcmData.length ? pcmData : Arrays.copyOf(pcmData, length));
        }
    }

    /**
     * Replaces the 4-byte start code with the big-endian NAL length, frameLength - 4; for example,
     * 1000 gives 00 00 03 E4. Returns true when the low four bits of byte 4 equal 5.
     */
    public boolean prepareNalHeader(byte[] headerBuffer, int frameLength) {
        int len = frameLength - 4;
        headerBuffer[0] = (byte) ((len >> 24) & 0xFF);
        headerBuffer[1] = (byte) ((len >> 16) & 0xFF);
        headerBuffer[2] = (byte) ((len >> 8) & 0xFF);
        headerBuffer[3] = (byte) (len & 0xFF);
        byte nalType = headerBuffer[4];
        return (nalType & 0xF) == 5;
    }

    /**
     * Acts only when the level changes. It forces the next key frame to be sent as parameter sets,
     * then sends the camera view a stop event and a start event carrying either the full rate or
     * the configured minimum for the mode.
     */
    private void setBitrateReduced(boolean reduced) {
        if (reduced == bitrateReduced) return;
        needKeyFrame = true;
        bitrateReduced = reduced;
        int bitrate = this.bitrate;
        if (reduced) {
            if (mode == 1) {
                bitrate = Analytics.getConfig().ktvRateMin;
            } else if (mode == 2) {
                bitrate = Analytics.getConfig().videoKtvRateMin;
            }
        }
        notifyStopped();
        onStreamStarted(bitrate);
        Log.w("debug", "==============================>" + bitrate / 1024);
    }

    RecordSession videoEncoder;
    AudioEncoder localRecorder;
    AudioCapture hardwareEncoder;

    /**
     * The AAC encoder runs at 64 kbps, stereo, 44.1 kHz, with raw frames, and its output returns
     * through onEncodedAudioFrame. Mode 1 also starts a RecordSession with this object as several
     * callbacks; mode 2 starts an AudioCapture with this object as its listener.
     */
    private void createEncoders(String url, int serverPort, boolean record, boolean serverAdjust) {
        localRecorder = new AacEncoder(this);
        AudioEncoder.AudioConfig config = new AudioEncoder.AudioConfig();
        config.channelCount = 2;
        config.bitRate = 64 * 1000;
        config.sampleRate = 44100;
        config.bufferSize = 8192;
        config.adtsHeader = false;
        localRecorder.start(config);

        if (mode == 1) {
            videoEncoder = new RecordSession(mode);
            videoEncoder.start(0, url, this, serverPort, this, this.encodeCallback, 0, true, record, serverAdjust);
        } else if (mode == 2) {
            hardwareEncoder = new AudioCapture(this);
            hardwareEncoder.startCapture();
        }
    }

    @Override
    public void onAudioReady() {

    }

    @Override
    public void onPlaybackStarted() {

    }

    public void onCompletion() {

    }

    @Override
    public void onPosition(long position) {

    }

    @Override
    public void onBufferSize(int size) {

    }

    @Override
    public void onEnd() {

    }

    @Override
    public void onError(String msg) {

    }

    @Override
    public boolean onFinish(boolean interrupted) {
        encoding = false;
        if (stopListener != null) stopListener.onStopped();
        // Returns interrupted unchanged after notifying the stop listener.
        return interrupted;
    }

    @Override
    public void onAudioEncodeFinished() {

    }

    public void onDuration(long position) {

    }

    public void onProgress(float volume) {

    }

    @Override
    public void write(byte[] buffer, int size) {
        // Passes the whole buffer to the AAC encoder when one exists.
        if(localRecorder != null)
            localRecorder.encode(buffer);
    }

    @Override
    public void onEncodedVideoFrame(byte[] rgba, int len, boolean keyFrame) {
        // Empty frames, and any frame after streaming has stopped, are dropped.
        if (len <= 0 || !streaming) {
            Log.e("encode error ", " return length less than 0 ");
            return;
        }
        int nativeErr;
        // On the first key frame after a start or a bitrate change, the audio config is sent
        // first. The frame is then split at its second start code and sent as parameter sets
        // instead of as video data.
        if (needKeyFrame && keyFrame) {
            needKeyFrame = false;
            AppLogger.info(TAG, "====== send video pps and sps");
            byte[][] arrays = splitSpsPps(rgba, len);
            LibRtmpInterface.writeASCWithLock(audioSpecConfig, 2);
            nativeErr = LibRtmpInterface.writePPSAndSPSWithLock(arrays[0], arrays[1]);
        } else {
            boolean r = prepareNalHeader(rgba, len);
            nativeErr = LibRtmpInterface.writeRtmpDataWithLock(9, r, rgba, len);
        }

        handleError(nativeErr);
    }

    @Override
    public void onFrameAvailable() {

    }

    @Override
    public void onEncodedAudioFrame(byte[] buf, int offset, int size) {
        if (size <= 0 || !streaming) {
            Log.e("encode error ", " return lenth less than 0 ");
        } else if (size == 2) {
            Log.i(TAG, "===== send audio asc, " + buf[0] + "," + buf[1]);
            audioSpecConfig[0] = buf[0];
            audioSpecConfig[1] = buf[1];
            LibRtmpInterface.writeASCWithLock(buf, 2);
        } else {
            if (needKeyFrame) {
                // only send audio stream after send video key frame.
                return;
            }

            LibRtmpInterface.writeRtmpDataWithLock(8, false, buf, size);
        }
    }

    /**
     * 0 means success. 5001 and 5005 switch to the minimum and the full bitrate. 5002 posts an FPS
     * event, while 5006 only reports status, because postFpsEvent(false) posts nothing. 5004 is
     * ignored. Any other code stops streaming and reports a terminal error.
     */
    private void handleError(int error) {
        if(error == 0) return;
        Log.e("debug", "===================== err: " + error);
        switch (error) {
            case 5001:
                setBitrateReduced(true);
                if (this.statusListener != null) {
                    this.statusListener.onStatus("reduce bitrate");
                }
                break;
            case 5002:
                postFpsEvent(true);
                if (this.statusListener != null) {
                    this.statusListener.onStatus("reduce FPS");
                }
                break;
            case 5005:
                setBitrateReduced(false);
                if (this.statusListener != null) {
                    this.statusListener.onStatus("reset bitrate");
                }
                break;
            case 5006:
                postFpsEvent(false);
                if (this.statusListener != null) {
                    this.statusListener.onStatus("reset FPS");
                }
                break;
            case 5004:
                break;
            default:
                streaming = false;
                if (this.statusListener != null) {
                    this.statusListener.onError(error, true);
                }
        }

    }

    public void setExposure(float gain) {
        if (videoEncoder != null)
            videoEncoder.setRecordGain(gain);
    }

    /**
     * Splits a key frame's parameter sets at the second start code.
     * @return the part after the second start code at index 0, the part before it at index 1
     */
    public byte[][] splitSpsPps(byte[] rgba, int len) {
        // Expects a 4-byte start code at offset 0. Example: with len 30 and the second code at 16,
        // index 1 gets bytes 4-15 (12 bytes) and index 0 gets bytes 20-29 (10 bytes). If no second
        // code is found, the -1 result makes the array size negative, and allocation throws.
        byte[][] arrays = new byte[2][];
        int ppsStart = findStartCode(rgba);
        int spsLen = ppsStart - 4;
        arrays[1] = new byte[spsLen];
        System.arraycopy(rgba, 4, arrays[1], 0, spsLen);

        int ppsLen = (len - ppsStart - 4);
        arrays[0] = new byte[ppsLen];
        System.arraycopy(rgba, ppsStart + 4, arrays[0], 0, ppsLen);
        return arrays;
    }

    /**
     * Matches only the four-byte 00 00 00 01 form. It starts at index 4 so the leading code is
     * skipped, and it scans the whole array rather than only len bytes.
     */
    private int findStartCode(byte[] rgba) {
        for (int i = 4; i < rgba.length - 3; i++) {
            if (rgba[i] == 0 && rgba[i + 1] == 0 && rgba[i + 2] == 0 && rgba[i + 3] == 1) {
                return i;
            }
        }
        return -1;
    }

}
