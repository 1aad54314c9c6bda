/*
 * Saves a take on a dedicated thread with its own Looper, writing two raw PCM files that configure
 * recreates: the voice file and the accompaniment file. Other threads post messages to the handler
 * that run creates. The messages carry frame data, seeks, gap filling from a source file,
 * accompaniment-only chunks, or a quit request. The static totalBytesWritten tracks the voice
 * write position in bytes. After the loop quits, run stores that total in recorderInfoPath, where
 * AudioPlayer.open reads it to clamp playback length, then closes the files and reports
 * onFinished. configure must run before start, and finish ends the loop.
 */
package app.audio;

import JNI.pack.AudioJNI;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.quavovo.hsing.utils.AppLogger;
import com.quavovo.hsing.utils.ApiConfig;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * 录歌的过程中写入麦克风采集的数据
 */
public class AudioFileWriter extends Thread {

    private RandomAccessFile recordFile = null;
    private RandomAccessFile accompanyFile = null;
    private RandomAccessFile sourceFile = null;

    private RingBuffer audioBuffer = null;
    /**
     * Static, so every writer shares it. configure resets it to 0, and what 2 and what 5 messages
     * overwrite it with a file position.
     */
    public static long totalBytesWritten = 0;
    private Handler handler = null;
    /**
     * Set by finish(false). Once it is true, the next message of any kind quits the loop and drops
     * whatever is still queued.
     */
    private boolean paused = false;

    private WriteCallback callback = null;

    private long targetLength = 0;
    /**
     * Counts handled what 0 frame messages. finish subtracts it from targetLength.
     */
    private long writtenLength = 0;
    private long remainingLength = 0;
    private long frameCount = 0;

    private boolean countingEnabled = false;
    private RecordListener listener = null;
    private int frameSize;
    private boolean swapChannels;
    /**
     * The flag given to finish, later handed to onFinished.
     */
    private boolean completed;

    @Override
    @SuppressLint("HandlerLeak")
    public void run() {
        paused = false;

        Looper.prepare();
        // configure sets frameSize to 3528, so this is 1764 and the frame buffer below is 3528
        // bytes. That matches AudioPlayer's 20 ms chunk at 44100 Hz (44100*2*2*20/1000).
        final int frameSize2 = frameSize / 2;

        // Created on this thread after Looper.prepare, so getHandler returns null until run
        // reaches this point and again once the loop ends.
        handler = new Handler() {

            final int frameSize = frameSize2;
            byte[] frameBuf = new byte[frameSize * 2];
            int chunkSize = 1024 * 1024;
            byte[] buffer = null;

            @Override
            public void handleMessage(Message msg) {
                // what 1 is the quit request that finish posts.
                if (msg.what == 1 || paused) {
                    getLooper().quit();
                    return;
                }

                if (msg.what == 0) {

                    try {
                        byte[] dataRecord = msg.getData().getByteArray(
                                "RecordData");
                        byte[] dataAccompany = msg.getData().getByteArray(
                                "AccompanyData");

                        // The JNI call takes the microphone bytes and frameBuf. frameBuf, always
                        // 3528 bytes, is what the voice file receives.
                        AudioJNI.convertToStereo(dataRecord, frameBuf);

                        if (recordFile != null)
                            recordFile.write(frameBuf);

                        if (accompanyFile != null)
                            accompanyFile.write(dataAccompany);

                        // Only the voice bytes count. The accompaniment bytes written alongside
                        // don't advance the total.
                        totalBytesWritten += frameBuf.length;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    // Incremented even when the writes above threw.
                    writtenLength++;

                    // Enabled by finish(true). Because the quit message is queued behind earlier
                    // frames, progress covers the frames still waiting; for example, 25 handled
                    // out of 100 remaining reports 0.25.
                    if (countingEnabled) {
                        frameCount++;
                        if (listener != null && remainingLength > 0) {
                            listener.onProgress(frameCount
                                    / (float) remainingLength);
                        }
                    }

                } else if (msg.what == 2) {

                    // what 2 moves both files to one byte offset and makes it the new total. The
                    // callback fires whether or not the seek succeeded.
                    long skipPos = msg.getData().getLong("SkipPos");

                    try {
                        recordFile.seek(skipPos);
                        accompanyFile.seek(skipPos);
                        totalBytesWritten = skipPos;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (callback != null)
                        callback.onDone();

                } else if (msg.what == 3) {

                    try {
                        long lFileCurPos = msg.getData().getLong("CurPos");
                        long lSkipLen = msg.getData().getLong("SkipLen");
                        // Both lengths are cut to whole 4-byte stereo frames. The accompaniment
                        // remainder is only logged.
                        lSkipLen = lSkipLen / 4 * 4;

                        int iAccomLen = msg.getData().getInt("AccomLen");
                        int iAccomRemainLen = iAccomLen % 4;
                        iAccomLen = iAccomLen / 4 * 4;

                        AppLogger.debug("AudioSaveFileManage", " accomLen = "
                                + iAccomLen + " ,accomRemainLen = "
                                + iAccomRemainLen);

                        // Gap filling happens only after setSource has supplied the source file
                        // and ring buffer. Otherwise only the callback runs.
                        if (sourceFile != null) {
                            if (buffer == null)
                                buffer = new byte[chunkSize];

                            // The iAccomLen bytes held in the ring buffer go out first at weight
                            // 0.2, and then the skipped range is copied from the source file.
                            audioBuffer.dumpToFiles(iAccomLen, recordFile,
                                    accompanyFile, 0.2f, swapChannels);
                            totalBytesWritten += iAccomLen;

                            // Example: an lSkipLen of 2500000 gives round 2 and remain 402848. Two
                            // full 1 MiB chunks are copied, and the final pass copies 402848
                            // bytes.
                            int round = (int) (lSkipLen / chunkSize);
                            int remain = (int) (lSkipLen % chunkSize);
                            // The total grows by both lengths before the copy starts.
                            totalBytesWritten += lSkipLen;

                            sourceFile.seek(lFileCurPos);

                            for (int n = 0; n < round + 1; n++) {
                                if (n != round) {
                                    sourceFile.read(buffer);

                                    // Copies each frame's first sample (bytes 0-1) over its second
                                    // (bytes 2-3), so both channels carry the first.
                                    if (swapChannels) {
                                        for (int t = 0; t < buffer.length; t += 4) {
                                            buffer[t + 2] = buffer[t];
                                            buffer[t + 3] = buffer[t + 1];
                                        }
                                    }

                                    // The accompaniment file gets the chunk at full level before
                                    // applyVolume scales the same array in place to 0.2 for the
                                    // voice file. Swapping these steps would write the quieter
                                    // data to both files.
                                    accompanyFile.write(buffer);
                                    applyVolume(buffer, buffer.length, 0.2f);
                                    recordFile.write(buffer);
                                } else {
                                    sourceFile.read(buffer, 0, remain);

                                    if (swapChannels) {
                                        for (int t = 0; t < remain; t += 4) {
                                            buffer[t + 2] = buffer[t];
                                            buffer[t + 3] = buffer[t + 1];
                                        }
                                    }

                                    accompanyFile.write(buffer, 0, remain);
                                    applyVolume(buffer, remain, 0.2f);
                                    recordFile.write(buffer, 0, remain);
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (callback != null)
                        callback.onDone();

                } else if (msg.what == 4)
                {
                    // what 4 handles an accompaniment-only chunk. It writes full level to the
                    // accompaniment file and a 0.2-scaled copy to the voice file, and counts the
                    // chunk once.
                    try {
                        byte[] dataAccompany = msg.getData().getByteArray(
                                "AccompanyData");
                        accompanyFile.write(dataAccompany);

                        applyVolume(dataAccompany, dataAccompany.length, 0.2f);
                        recordFile.write(dataAccompany);

                        totalBytesWritten += dataAccompany.length;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                } else if (msg.what == 5) {
                    try {
                        byte[] dataAccompany = msg.getData().getByteArray(
                                "AccompanyData");
                        accompanyFile.write(dataAccompany);
                        totalBytesWritten += dataAccompany.length;

                        // what 5 writes accompaniment only, then puts the voice file pointer at
                        // the total, clamped to the voice file's length. For example, a total of
                        // 10000 with an 8000-byte voice file seeks to 8000 and resets the total to
                        // 8000.
                        long y = recordFile.length();

                        if (totalBytesWritten > y) {
                            recordFile.seek(y);
                            totalBytesWritten = y;
                        } else {
                            recordFile.seek(totalBytesWritten);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        };

        // Blocks here handling messages until what 1 or the paused flag makes handleMessage quit
        // the Looper.
        Looper.loop();

        RandomAccessFile file = null;
        try {
            // Opening with "rw" overwrites the first 8 bytes of any existing file. writeLong
            // stores the total high byte first, which is the form AudioPlayer.open reads back with
            // readLong.
            file = new RandomAccessFile(
                    ApiConfig.recorderInfoPath, "rw");
            file.writeLong(totalBytesWritten);

            /**
             * 记录录音pcm数据的实际长度
             */

            AppLogger.debug("AudioSaveFileManage", "write rec audio len : "
                    + totalBytesWritten);
            file.close();
        } catch (Exception e) {
            e.printStackTrace();
            if (file != null) {
                try {
                    file.close();
                } catch (IOException ignored) {
                }
            }
        }

        closeFiles();
        handler = null;

        // Called on this thread after both files are closed, with the flag passed to finish.
        if (listener != null) {
            listener.onFinished(completed);
        }
    }

    private void closeFiles() {
        try {
            if (recordFile != null) {
                recordFile.close();
                // Each field is nulled so a repeated call skips files already closed.
                recordFile = null;
            }
            if (accompanyFile != null) {
                accompanyFile.close();
                accompanyFile = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Deletes and recreates both PCM files, so any earlier take is lost. Callers pass the start
     * offset as the unused size. Returns false when a file can't be opened.
     */
    public boolean configure(RecordListener listener2, int size, boolean swap) {

        try {
            File recFile = new File(ApiConfig.recorderPcmPath);
            if (recFile.exists()) {
                recFile.delete();
            }
            recordFile = new RandomAccessFile(ApiConfig.recorderPcmPath, "rw");
            File pcmFile = new File(ApiConfig.accompanyPcmPath);
            if (pcmFile.exists()) {
                // Destroy the file content if exists
                pcmFile.delete();
            }
            accompanyFile = new RandomAccessFile(ApiConfig.accompanyPcmPath,
                    "rw");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        }

        swapChannels = swap;
        listener = listener2;
        // The total is reset here because it is static and would otherwise carry over from an
        // earlier take.
        totalBytesWritten = 0;
        // 3528 bytes per frame message. run sizes its frame buffer from this value, so configure
        // must come before start.
        frameSize = 3528;
        return true;
    }

    public Handler getHandler() {
        return handler;
    }

    /**
     * Only what 3 messages use these.
     */
    public void setSource(RandomAccessFile inputFile, RingBuffer iPlayBuffer) {
        sourceFile = inputFile;
        audioBuffer = iPlayBuffer;
    }

    public void setCallback(WriteCallback callback) {
        this.callback = callback;
    }

    public void setTargetLength(long targetLength) {
        this.targetLength = targetLength;
    }

    /**
     * Both branches post what 1. The failure branch also sets paused so queued data is dropped,
     * while the success branch lets queued frames drain with progress counting.
     */
    public void finish(boolean successful) {
        this.completed = successful;
        if (!successful) {
            // discard any remaining samples
            paused = true;
            if (null != handler)
                handler.sendEmptyMessage(1);
        } else {
            // The number of frames still expected after those already handled. For example, a
            // target of 500 with 480 written leaves 20.
            remainingLength = targetLength - writtenLength;
            countingEnabled = true;

            if (null != handler)
                handler.sendEmptyMessage(1);
        }
    }

    /**
     * Scales 16-bit little-endian samples in place. An odd trailing byte is left as it is, and an
     * iLen larger than the array changes nothing.
     */
    private void applyVolume(byte[] buffer, int iLen, float weight) {
        short datal = 0;
        if (iLen > buffer.length)
            return;

        // 16位小端采样乘以权重
        for (int i = 0; i < iLen / 2; i++) {
            datal = (short) ((buffer[2 * i] & 0x00ff) | buffer[2 * i + 1] << 8 & 0xff00);
            // Example: 4096 times 0.2 is 819.2, truncated to 819 (bytes 0x33, 0x03). -1000 becomes
            // -200.
            datal = (short) ((datal) * weight);
            buffer[2 * i] = (byte) (datal & 0x00ff);
            buffer[2 * i + 1] = (byte) (datal >> 8 & 0x00ff);
        }
    }

    /**
     * Fired after each what 2 or what 3 message is handled.
     */
    public interface WriteCallback {
        public void onDone();
    }
}
