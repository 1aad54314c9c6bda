/*
 * Runs a recording session by wiring three workers around one shared RingBuffer: an AudioRecorder
 * opened on the buffer, an AudioFileWriter thread that owns the take's PCM files, and an
 * app.audio2 AudioPlayer opened on the same buffer together with the writer. startRecording opens
 * and starts them in that order and unwinds through release if any step fails. release tears them
 * down recorder first and writer last. Lifecycle, pause and resume calls run under one
 * ReentrantLock, and the recording flag gates pause and resume. The controller also acts as the
 * recorder's SettingsStore, backed by a HashMap.
 */
package app.audio;

import com.quavovo.hsing.utils.Analytics;

import app.audio2.AudioRecorder;
import app.audio2.PlayerCallback;
import app.audio2.AudioPlayer;

import java.util.HashMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 录音的管理控制器
 */
public class AudioController implements AudioRecorder.SettingsStore {

    /**
     * The recorder. It is non-null from a successful open in startRecording until release halts
     * it.
     */
    private AudioRecorder audioPlayer = null;
    /**
     * The import makes this the app.audio2 player, not this package's AudioPlayer. It is null
     * outside a session, and the setters and getters check for that before use.
     */
    private AudioPlayer audioCapture = null;
    private AudioFileWriter fileWriter = null;
    /**
     * One buffer is shared by the recorder and the player and kept across sessions. It is built
     * with a size argument of 819200 (1024 * 8 * 100).
     */
    RingBuffer buffer = new RingBuffer(1024 * 8 * 100);
    private final ReentrantLock lock = new ReentrantLock();
    /**
     * Backing map for the SettingsStore put and get. Neither of them takes the lock.
     */
    private HashMap<String, Object> properties = new HashMap<String, Object>();
    /**
     * Set at the start of startRecording and cleared by release. pause and resume return without
     * locking while it is false.
     */
    private boolean recording = false;

    @Override
    public void put(String key, Object value) {
        properties.put(key, value);
    }

    public void setCaptureMuted(boolean mute) {
        if (audioCapture != null)
            audioCapture.setMirrorLeft(mute);
    }

    /**
     * 销毁录音流程
     */

    public void release(boolean updateCutLength) {
        // The lock is taken here even when startRecording's failure paths call this while already
        // holding it. ReentrantLock counts the nested hold, so the caller's own unlock afterwards
        // is still required.
        lock.lock();
        recording = false;
        if (audioPlayer != null) {
            audioPlayer.halt();
            // Each worker is nulled after shutdown, so a second release call skips it.
            audioPlayer = null;
        }
        if (audioCapture != null) {
            audioCapture.release();
            audioCapture = null;
        }

        if (fileWriter != null) {
            // updateCutLength becomes finish's successful flag. False makes the writer drop queued
            // data, and true lets queued frames drain with progress reporting.
            fileWriter.finish(updateCutLength);
            fileWriter = null;
        }
        lock.unlock();
    }

    public static enum ReverbPreset {
        kNoReverb, kRecordingStudio, kKTVRoom, kConcert, kMusicHall, kUnderWater, kHanger, kStoneCorridor, kCave, kForest
    }

    /**
     * 暂停播放
     */
    public void pause() {
        if (!recording)
            return;

        lock.lock();

        if (audioCapture != null) {
            audioCapture.mute();
        }

        if (audioPlayer != null) {
            audioPlayer.pause();
        }

        lock.unlock();
    }

    /**
     * 恢复播放
     */
    public void resume() {
        if (!recording)
            return;
        lock.lock();

        if (audioCapture != null) {
            audioCapture.unmute();
        }

        if (audioPlayer != null) {
            audioPlayer.resumeRecord();
        }

        lock.unlock();
    }

    @Override
    public Object get(String key) {
        return properties.get(key);
    }

    /**
     * 音量高低控制
     */
    public void setRecordVolume(float leftVolume) {
        if (audioCapture != null) {
            audioCapture.setVolume(leftVolume);
        }
    }

    /**
     * 开始录音
     */
    public boolean startRecording(PlayerCallback callback, int seekPos,
                                  AudioRecorder.RecordListener recorderlistener, boolean leftEar,
                                  long accompanyTimeLength, RecordListener listener) {

        lock.lock();
        recording = true;

        // Passing this gives the recorder the controller's put/get settings map.
        audioPlayer = new AudioRecorder(this);
        int retval = audioPlayer.open(buffer, recorderlistener);

        // A non-positive open result means failure. The event is reported and the recorder halted
        // before the writer or player is created.
        if (retval <= 0) {
            Analytics.reportTypedEvent("record_audio_error", "xx");
            audioPlayer.halt();
            audioPlayer = null;
            lock.unlock();
            return false;
        }
        audioPlayer.start();
        // save data
        fileWriter = new AudioFileWriter();
        // The take's PCM files can't be opened: released as when the player fails below.
        if (!fileWriter.configure(listener, seekPos, leftEar)) {
            // release(false) re-enters the held lock and halts the recorder already started. The
            // unlock below balances this method's own lock.
            release(false);
            lock.unlock();
            return false;
        }
        fileWriter.start();

        audioCapture = new AudioPlayer(this);
        // open fails without a track or without the decoded accompaniment file; the recorder and
        // writer started above are then released too.
        if (audioCapture.open(buffer, fileWriter, callback, seekPos, leftEar,
                accompanyTimeLength) <= 0) {
            release(false);
            lock.unlock();
            return false;
        }

        audioCapture.start();
        lock.unlock();
        return true;
    }

    /**
     * Returns false whenever no player exists, even if the flag is still set.
     */
    public boolean isRecording() {
        if (audioCapture == null)
            return false;

        // The result comes from the recording flag.
        return recording;
    }

    /**
     * seek to ahead point
     */
    public boolean seekTo(long nSeekTime, long duration) {
        if (audioCapture != null) {
            // Converts milliseconds to bytes at 44100 Hz with 2 channels of 2 bytes each, which is
            // 176.4 bytes per ms. For example, 3500 ms gives 617400 bytes.
            long seek = (int) (nSeekTime * (float) (44100 * 2 * 2) / 1000);
            // Rounds down to a whole 4-byte stereo frame, so 529377 becomes 529376.
            seek = (seek / 4) * 4;
            // duration is compared with the byte offset, so callers must pass it in bytes. Seeks
            // at or before 3000 ms are refused and return false.
            if (seek < duration && nSeekTime > 3000) {
                audioCapture.seekTo(seek);
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * 获取录音位置
     */

    public long getRecordPosition() {
        // -1 signals that no session player exists.
        if (audioCapture == null)
            return -1;
        return audioCapture.getPlayedMillis();
    }

    /**
     * 设置是否在录制(混音)伴奏
     */
    public void setRecordingPaused(boolean recording) {
        if (audioCapture != null) {
            // The flag is passed straight to the player's setAllowEof.
            audioCapture.setAllowEof(recording);
        }
    }

    public int getSampleRate() {
        // A fixed rate, the same 44100 that seekTo's byte conversion assumes.
        return 44100;
    }

    /**
     * Unknown indexes, including negative ones, fall back to kRecordingStudio, the same preset as
     * index 0.
     */
    public static ReverbPreset reverbPresetFromIndex(int index) {
        switch (index) {
            case 0:
                return ReverbPreset.kRecordingStudio;

            case 1:
                return ReverbPreset.kKTVRoom;

            case 2:
                return ReverbPreset.kConcert;

            case 3:
                return ReverbPreset.kMusicHall;

            case 4:
                // Index 4 selects kNoReverb here, while reverbPresetToIndex numbers kUnderWater as
                // 4.
                return ReverbPreset.kNoReverb;

            case 5:
                return ReverbPreset.kUnderWater;

            case 6:
                return ReverbPreset.kHanger;

            case 7:
                return ReverbPreset.kStoneCorridor;

            case 8:
                return ReverbPreset.kCave;

            case 9:
                return ReverbPreset.kForest;
        }

        return ReverbPreset.kRecordingStudio;
    }

    /**
     * Returns 0 through 8 for the reverb presets in declaration order, skipping kNoReverb.
     */
    public static int reverbPresetToIndex(ReverbPreset reverbPreset) {
        int index = 0;

        switch (reverbPreset) {
            case kRecordingStudio:
                index = 0;
                break;
            case kKTVRoom:
                index = 1;
                break;
            case kConcert:
                index = 2;
                break;
            case kMusicHall:
                index = 3;
                break;
            case kUnderWater:
                index = 4;
                break;
            case kHanger:
                index = 5;
                break;
            case kStoneCorridor:
                index = 6;
                break;
            case kCave:
                index = 7;
                break;
            case kForest:
                index = 8;
                break;

            default:
                // kNoReverb lands here. AudioPlayer treats 100 as no reverb and skips
                // selectReverbType and applyReverb for it.
                index = 100;
                break;
        }

        return index;
    }
}
