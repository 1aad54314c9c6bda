/*
 * Plays a decoded accompaniment PCM file through an AudioTrack and hands recorded audio, paired in
 * headset mode with the frames just played, to an encoder thread. startPlayback must come first:
 * it picks headset or speaker mode, builds the track and the native pitch changer, opens the file
 * and starts feedRunnable, which fills sourceBuffer. run, on this thread, drains sourceBuffer one
 * 20 ms frame at a time, applies gain and pitch, and writes each frame to the track. In headset
 * mode it also queues played frames in playBuffer to match them against accompanyBuffer chunks.
 * free stops both loops and then releases the file, native handle and track.
 */
package app.playback;

import JNI.pack.AudioJNI;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.event.StateCallback;
import com.quavovo.hsing.service.HSingService;
import com.quavovo.hsing.utils.ApiConfig;
import com.quavovo.hsing.utils.AppLogger;
import com.quavovo.hsing.utils.AudioRouteUtil;
import com.quavovo.hsing.utils.AppPrefs;

import app.audio.DeviceGain;
import app.audio.RingBuffer;
import app.audio2.AudioRecorder;
import app.audio2.PlayerCallback;

import java.io.RandomAccessFile;

/**
 * Extends Thread so that run is the playback loop; startPlayback registers the instance with the
 * application's service so route changes reach onState.
 */
public class AccompanyPlayer extends Thread implements StateCallback {
    private AudioTrack audioTrack = null;
    /**
     * Track buffer size in bytes, raised in startPlayback to at least four frames (14112 bytes);
     * it is also counted in the resync offset.
     */
    protected int bufferSize = 0;
    protected volatile boolean playing = false;
    /**
     * Bytes per playback frame, set to 3528: 20 ms of 44.1 kHz stereo 16-bit audio (44100 * 4 /
     * 50).
     */
    private int frameSize = 0;
    PlayerCallback callback = null;
    private volatile boolean headsetMode = false;
    /**
     * Filled by the feed thread with accompaniment PCM and drained by run one full frame at a
     * time.
     */
    private RingBuffer sourceBuffer = null;
    /**
     * Read in half-frame chunks whose bytes go to the encoder under the RecordData key.
     */
    private RingBuffer accompanyBuffer = null;
    /**
     * Holds copies of frames already written to the track in headset mode, until each can be
     * paired with an accompanyBuffer chunk; capacity is 819200 bytes.
     */
    private RingBuffer playBuffer = new RingBuffer(819200);
    /**
     * Running sum of AudioTrack.write results; getPosition derives milliseconds from it.
     */
    private int playedBytes = 0;
    private int sampleRate = 0;
    private OpusEncodeThread handler = null;
    /**
     * Speaker-mode gain derived from recordGain in startPlayback; it is not applied in headset
     * mode.
     */
    private float scale = 0f;
    private float volume = 1.0f;
    private boolean paused = false;
    /**
     * When set, the headset path re-buffers and recomputes the offset between played and recorded
     * data; set at each run start and by onState on a route change.
     */
    volatile boolean needResync = true;
    private float pitch = 0f;
    private long nativeHandle = 0;
    /**
     * When set, a short read ends the feed thread and marks the source finished, so run stops once
     * sourceBuffer can no longer supply a frame.
     */
    private boolean stopAtEof = false;

    @Override
    public void onState(boolean mic, boolean headset) {
        Log.d("onHeadset", "onHeadsetAndMicChangeEvent : " + mic);
        // The first argument, not the second, decides headset mode; only a real change triggers a
        // resync.
        if (headsetMode != mic) {
            needResync = true;
            headsetMode = mic;
        }
    }

    private Thread playerThread;
    private RandomAccessFile pcmFile;
    private boolean readFinished;
    private boolean swapChannels;
    private AudioRecorder.SettingsStore settings;

    /**
     * Feed loop on its own thread: it reads five frames (17640 bytes) at a time, but only while
     * sourceBuffer has more free room than that, and otherwise sleeps 20 ms. RandomAccessFile.read
     * returns -1 at end of file, so without stopAtEof the loop keeps polling and picks up any
     * bytes later appended.
     */
    public Runnable feedRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                int length = frameSize * 5;
                byte data[] = new byte[length];
                while (playing) {
                    if (sourceBuffer.freeSpace() > length) {
                        int size = pcmFile.read(data);
                        if (size > 0) {
                            // Copies bytes 0-1 of every 4-byte stereo frame over bytes 2-3, so
                            // both channels carry the first channel's sample.
                            if (swapChannels) {
                                for (int i = 0; i < size; i += 4) {
                                    data[i + 2] = data[i];
                                    data[i + 3] = data[i + 1];
                                }
                            }
                            sourceBuffer.writeRange(data, 0, size);
                        }
                        // Any read shorter than a full request, including -1, counts as the end
                        // when stopAtEof is set.
                        if (size < length && stopAtEof) {
                            readFinished = true;
                            return;
                        }
                    } else {
                        Thread.sleep(20);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * The settings store supplies kRecordBufSize, which run reads during each resync.
     */
    public AccompanyPlayer(AudioRecorder.SettingsStore options) {
        DeviceGain.loadDeviceGains();
        settings = options;
    }

    /**
     * Relies on a successful startPlayback, since it uses the track, buffers and frame size set
     * there. The loop ends when playing clears, when the feed has finished and a full frame is no
     * longer available, or on an exception; onFinish then gets true if the loop ended by itself
     * and false if free stopped it.
     */
    @Override
    public void run() {
        // -20 is the most urgent Linux niceness value, so this thread is favoured when feeding the
        // track.
        android.os.Process.setThreadPriority(-20);
        needResync = true;
        playedBytes = 0;

        int playDelay = AppPrefs.getInstance().getInt("record_audio_offset", 0);
        // Preference delay in bytes: a record_audio_offset of 50 ms gives 44100 * 4 * 50 / 1000 =
        // 8820 bytes added to the resync offset; a negative preference shrinks the offset.
        int extraDataSize = (sampleRate * 2 * 2 * playDelay) / 1000;

        try {
            audioTrack.play();

            byte[] sourceData = new byte[frameSize];
            // Zeroed half-frame sent as silent record data when surplus played frames are flushed
            // during resync.
            byte[] postProcData = new byte[frameSize/2];
            byte[] playData = new byte[frameSize];
            while (playing) {
                if (paused) {
                    Thread.sleep(20L);
                    continue;
                }

                // readInto fails when a full frame isn't buffered; the loop then waits 40 ms
                // unless the feed thread has already finished.
                if (!sourceBuffer.readInto(sourceData)) {
                    if (readFinished) {
                        AppLogger.debug("KMP3Player", "dec buf read finish,but get buf failed");
                        break;
                    }
                    AppLogger.debug("KMP3Player", " dec data buf has not enough data .....");
                    Thread.sleep(40L);
                    continue;
                }

                // 加音量
                float volumeScale = headsetMode ? volume : (scale * volume);
                // Headset mode uses the user volume alone and clamps peaks in applyGain; speaker
                // mode also multiplies by scale and does not clamp. A product of exactly 1 skips
                // the pass over the samples.
                if (volumeScale != 1) {
                    applyGain(sourceData, volumeScale, headsetMode);
                }

                // 变声
                byte[] outData;
                // The native changer writes into playData; the clones give the track write an
                // array separate from the buffers reused on the next pass.
                if (pitch != 0) {
                    AudioJNI.changeSoundChunk(sourceData, frameSize, playData, nativeHandle);
                    outData = playData.clone();
                } else {
                    outData = sourceData.clone();
                }

                // 播放
                playedBytes += audioTrack.write(outData, 0, frameSize);

                // Without a headset nothing played is paired: every full half-frame chunk in
                // accompanyBuffer is forwarded with null accompaniment data, and the rest of the
                // pass is skipped.
                if(!headsetMode) {
                    while (true) {
                        byte[] sourceData2 = new byte[frameSize/2];
                        if (!accompanyBuffer.readInto(sourceData2)) {
                            break;
                        }
                        sendToHandler(sourceData2, null);
                    }

                    continue;
                }

                // playBuffer receives the frame after gain and pitch, which is exactly what was
                // written to the track.
                if (pitch == 0) {
                    // 原始数据
                    playBuffer.pushData(sourceData);
                } else {
                    // 变音数据
                    playBuffer.pushData(playData);
                }

                // 等待播放缓冲池充满
                if (needResync && playBuffer.availableBytes() <= 44100) {
                    // 丢弃缓冲期间的数据
                    int accompanySize = accompanyBuffer.availableBytes();
                    // The wait lasts until playBuffer holds more than 44100 bytes, about 250 ms at
                    // 176400 bytes per second.
                    if (accompanySize > 0) {
                        accompanyBuffer.skip(accompanySize);
                    }
                    continue;
                }

                // Each iteration pairs one half-frame record chunk with one full play frame and
                // stops when either side runs short; leftovers wait for later passes.
                while (accompanyBuffer.availableBytes() >= frameSize / 2) {
                    if (needResync) {
                        // 计算播放起始时间差
                        int delta = playBuffer.availableBytes();
                        // The offset is queued played bytes, minus the record side still in flight
                        // (twice kRecordBufSize, the track buffer, and pending record bytes
                        // counted twice because record chunks are half a play frame), plus the
                        // preference delay.
                        int recordOverhead = ((Integer) settings.get("kRecordBufSize")) * 2 + bufferSize + accompanyBuffer.availableBytes() * 2;
                        delta = delta - recordOverhead;
                        delta = delta + extraDataSize;
                        needResync = false;

                        // 多出的播放数据配空录音数据发送
                        if (delta > 0) {
                            // Surplus whole frames are sent with silent record data to bring the
                            // streams into line. For example, a delta of 10000 with 3528-byte
                            // frames sends 2 frames and leaves 2944 bytes unmatched; a zero or
                            // negative delta sends nothing.
                            int skipCount = delta / frameSize;
                            for (int i = 0; i < skipCount; ++i) {
                                byte[] data = new byte[frameSize];
                                if (playBuffer.readInto(data)) {
                                    sendToHandler(postProcData, data);
                                }
                            }
                        }
                    }

                    if (playBuffer.availableBytes() < frameSize) {
                        break;
                    }

                    byte[] sourceData2 = new byte[frameSize / 2];
                    byte[] playData2 = new byte[frameSize];
                    accompanyBuffer.readInto(sourceData2);
                    playBuffer.readInto(playData2);
                    sendToHandler(sourceData2, playData2);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Read into a local once, so the check and the call see the same callback.
        PlayerCallback cb = callback;
        if (cb != null) {
            cb.onFinish(playing);
        }
    }

    private void reset() {

    }

    private void stopTrack() {
        // stop throws IllegalStateException on an uninitialized track, so that state is skipped;
        // any other IllegalStateException is only logged.
        if (audioTrack != null && audioTrack.getState() != AudioTrack.STATE_UNINITIALIZED) {
            try {
                audioTrack.stop();
            } catch (IllegalStateException e) {
                AppLogger.info("KMP3Player", e.getMessage());
            }
        }
    }

    /**
     * The stored value chooses the native path in run, and the shifter is updated at once, so
     * nativeHandle must already be open from startPlayback.
     */
    public void setPitch(float f) {
        this.pitch = f;
        AudioJNI.applyPitchShift(f, nativeHandle);
    }

    /**
     * Returns the track buffer size in bytes, or -1 if the track cannot be created or initialized
     * or the accompaniment file cannot be opened.
     */
    public int startPlayback(RingBuffer sourceBuffer, RingBuffer accompanyBuffer, OpusEncodeThread handler, PlayerCallback callback, int recordGain, boolean swapChannels) {
        this.swapChannels = swapChannels;
        // A wired headset forces headset mode; otherwise the route utility decides. onState may
        // change it later.
        if (((AudioManager) HSingApplication.getInstance().getSystemService(Context.AUDIO_SERVICE)).isWiredHeadsetOn()) {
            headsetMode = true;
        } else{
            headsetMode = AudioRouteUtil.isHeadsetConnected();
        }
        HSingService service = HSingApplication.getInstance().getHSingService();
        if (service != null) {
            service.registerStateCallback(this);
        }
        this.handler = handler;
        bufferSize = AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
        this.callback = callback;
        this.sourceBuffer = sourceBuffer;
        this.accompanyBuffer = accompanyBuffer;
        this.sampleRate = 44100;
        this.frameSize = 3528;
        // For example, a minimum of 14144 is kept, while anything at or below 14112 is raised to
        // 14112.
        if (bufferSize <= this.frameSize * 4) {
            bufferSize = this.frameSize * 4;
        }

        // A track left from an earlier call is stopped and released before a new one is built.
        if (audioTrack != null) {
            stopTrack();
            audioTrack.release();
            audioTrack = null;
        }
        try {
            audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
        } catch (Exception e) {
            return -1;
        }
        // A recordGain of 3000 gives 9000 / 3000 = 3.0; zero, negative or above-32767 gains fall
        // back to 0.26.
        this.scale = recordGain > 0 && recordGain <= 32767 ? (float) (9000.0 / recordGain) : 0.26f;
        reset();
        nativeHandle = AudioJNI.openSoundChanger(44100, 2);
        if (audioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
            return -1;
        }
        int playTime = ((bufferSize * 1000) / 2) / sampleRate;
        // Set before the feed thread starts, because its loop runs only while playing is true.
        playing = true;
        readFinished = false;
        try {
            pcmFile = new RandomAccessFile(ApiConfig.decAccomPcmPath, "r");
        } catch (Exception e) {
            e.printStackTrace();
            playing = false;
            return -1;
        }

        playerThread = new Thread(feedRunnable);
        playerThread.start();

        return bufferSize;
    }

    /**
     * Bytes are divided by an integer 176 bytes per ms (44100 * 4 / 1000 truncated), so 352800
     * bytes, 2 s of audio, reports 2004.
     */
    public long getPosition() {
        return (long) (((double) playedBytes * 1.0d) / ((double) ((this.sampleRate * 4) / 1000)));
    }

    public void setVolume(float volume) {
        this.volume = volume;
    }

    public void setStopAtEof(boolean stopAtEof) {
        this.stopAtEof = stopAtEof;
    }

    /**
     * Scales little-endian 16-bit samples in place. With checkLimit, a first pass finds the peak
     * after gain, and if that peak exceeds 32767 every sample is further scaled by 32767.5 / peak
     * so the loudest lands at the limit; a peak of 40000 gives about 0.819. Without checkLimit
     * only the gain is applied.
     */
    void applyGain(byte data[], float gain, boolean checkLimit) {
        float coefficient = 1;
        int max = 0;
        if (checkLimit) {
            int i = 0;
            while (i < (data.length / 2)) {
                // The high byte is shifted into bits 8-15 and the (short) cast below restores the
                // sign.
                int data16 = ((data[i * 2] & 0xff) | (data[i * 2 + 1] << 8 & 0xff00));
                data16 = (int)((float)(short)data16 * gain);
                if (max <= Math.abs(data16)) {
                    max = Math.abs(data16);
                }
                i++;
            }
            coefficient = 32767.50F / max;
        }

        int i = 0;
        while (i < (data.length / 2)) {
            int data16 = ((data[i * 2] & 0xff) | (data[i * 2 + 1] << 8 & 0xff00));
            data16 = (int)((float)(short)data16 * gain);
            if(checkLimit && max > 32767){
                data16 = (int)((float)data16 * coefficient);
            }
            // Stores the low byte, then the high byte, back into the same positions.
            int data0 = (data16 & 0xff);
            int data1 = (data16 >> 8 & 0xff);
            data[i * 2] = (byte)data0;
            data[i * 2 + 1] = (byte)data1;
            i++;
        }
    }

    /**
     * Wraps one pair in a Message (what 0) stamped with the current position in ms. A refused
     * message is retried every 10 ms, which stalls the calling loop; if the encoder thread or its
     * Handler is null, the data is dropped.
     */
    void sendToHandler(byte[] recordData, byte[] accompanyData) {
        Message msg = new Message();
        Bundle bundle = msg.getData();
        bundle.putByteArray("RecordData", recordData);
        bundle.putByteArray("AccompanyData", accompanyData);
        bundle.putInt("PlayTimeStamp",(int) getPosition());
        msg.what = 0;
        while(true) {
            if (handler != null && handler.getHandler() != null && !handler.getHandler().sendMessage(msg)) {
                try {
                    Thread.sleep(10L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                continue;
            }
            break;
        }
    }

    /**
     * Order matters: stop both loops, wait for run to end, close the file, notify the encoder,
     * then free native and track resources that run uses.
     */
    public void free() {
        HSingService service = HSingApplication.getInstance().getHSingService();
        if (service != null) {
            service.unregisterStateCallback(this);
        }
        playing = false;
        paused = false;
        long begin = System.currentTimeMillis();
        try {
            // This waits up to 2 s for run to see that playing is false, then interrupts and
            // waits for run to end. The track is released only after that.
            this.join(2000L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        Log.i("XPlayer", "XPlayer free  " + (System.currentTimeMillis() - begin));
        if (this.isAlive()) {
            this.interrupt();
            AppLogger.error("XPlayer", "call free, but thread is alive ");
            try {
                this.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (pcmFile != null) {
            try {
                pcmFile.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Sent only after run has ended, so this message 1 follows the last data message from
        // sendToHandler.
        handler.getHandler().sendEmptyMessage(1);
        handler = null;

        // Closed only after run is gone, because run passes nativeHandle to the changer for each
        // frame.
        AudioJNI.closeSoundChanger(nativeHandle);
        if (audioTrack != null) {
            stopTrack();
            audioTrack.release();
            audioTrack = null;
        }
    }
}
