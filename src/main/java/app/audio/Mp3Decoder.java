/*
 * Decodes the first audio track of a file with MediaExtractor and MediaCodec on its own thread and
 * writes 16-bit PCM into a caller-supplied RingBuffer. Call open to set up the codec, begin to
 * start the loop and release to stop it. Each decoded output buffer passes through processChunk,
 * which resamples to 44100 Hz through AudioJNI when the source rate differs, and then emitPcm,
 * which widens mono to stereo and applies pitch shifting when pitch is nonzero. The loop throttles
 * itself by how full the output buffer is, and the static decodeDone flag marks the end of a run.
 */
package app.audio;

import JNI.pack.AudioJNI;

import android.annotation.SuppressLint;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;

import com.quavovo.hsing.utils.AppLogger;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

@SuppressLint({"InlinedApi", "NewApi"})
// 解码并重采样
@SuppressWarnings("deprecation")
public class Mp3Decoder extends Thread {
    MediaExtractor extractor;
    MediaCodec codec;
    // Filled only on API 20 and below; release nulls them so a running legacy step returns false.
    ByteBuffer[] inputBuffers;
    ByteBuffer[] outputBuffers;
    MediaFormat format = null;
    // Holds the handle from openSoundChanger, opened in run, used by emitPcm for pitch shifting
    // and closed at the end of run.
    private long resampleHandle;
    // Set when the end-of-stream flag appears on output, or by release; the run loop stops on it,
    // and any sample queued afterwards carries the end-of-stream flag.
    private boolean inputEnded = false;
    // Once an end-of-stream input buffer is queued, no further input buffers are requested.
    private boolean inputQueuedEnd = false;
    private int sampleRate = 0;
    private RingBuffer output = null;
    private String path = null;
    // Staging area for input at a rate other than 44100 Hz, where decoded bytes wait until a full
    // resampleIn block is available.
    private RingBuffer pcmBuffer = new RingBuffer(96000);
    private byte[] resampleIn = null;
    // resampleAudio writes its result here and returns the number of bytes written.
    private byte[] resampleOut = new byte[10000];
    private int channels = 2;
    private MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    private int inputIndex = 0, outputIndex = 0;
    private byte[] outputBytes = null;
    private float pitch = 0;

    // Static, so it is shared by all instances; cleared at the start of run and set after the
    // codec is released.
    public static boolean decodeDone = false;

    // Path for API 20 and below, using the buffer arrays fetched in open(). Waits up to 10 ms for
    // an input buffer and does not wait for output. Returning false ends decoding: this happens on
    // a null codec or arrays (release() clears them), or the end-of-stream flag on output.
    private boolean decodeStepLegacy() {
        if (this.codec == null)
            return false;

        // After end of stream has been queued, -1 skips the input side and only output is drained.
        this.inputIndex = this.inputQueuedEnd ? -1 : this.codec.dequeueInputBuffer(10000);
        if (this.inputIndex >= 0) {
            if (inputBuffers == null)
                return false;
            ByteBuffer dstBuf = inputBuffers[this.inputIndex];
            dstBuf.clear();
            int sampleSize = this.extractor.readSampleData(dstBuf, 0);
            // readSampleData returns a negative size at the end of the track; an empty buffer
            // flagged end of stream is then queued so the codec can flush its remaining output.
            if (sampleSize <= 0) {
                this.codec.queueInputBuffer(this.inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                this.inputQueuedEnd = true;
                return true;
            }
            if (this.codec == null)
                return false;
            this.codec.queueInputBuffer(this.inputIndex, 0, sampleSize, 0,
                    this.inputEnded ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
            if (!this.inputEnded)
                this.extractor.advance();
        }

        if (this.codec == null)
            return false;
        this.outputIndex = this.codec.dequeueOutputBuffer(this.bufferInfo, 0);
        if (this.outputIndex >= 0) {
            if (this.outputBuffers == null)
                return false;
            ByteBuffer srcBuf = this.outputBuffers[this.outputIndex];
            srcBuf.clear();
            // outputBytes is reused and grown only when a larger output arrives; bufferInfo.size
            // bounds what is copied and processed.
            if (outputBytes == null || outputBytes.length < bufferInfo.size)
                outputBytes = new byte[bufferInfo.size];
            srcBuf.get(this.outputBytes, 0, this.bufferInfo.size);
            processChunk(outputBytes, 0, bufferInfo.size);
            this.codec.releaseOutputBuffer(this.outputIndex, false);
            if (this.bufferInfo.flags == MediaCodec.BUFFER_FLAG_END_OF_STREAM) {
                this.inputEnded = true;
                return false;
            }
        }
        return true;
    }

    // Path for API 21 and above: blocks until an input buffer is free, fetches buffers per index,
    // and polls output without waiting; returns false on a null codec or the end-of-stream flag on
    // output.
    private boolean decodeStep() {
        if (this.codec == null)
            return false;

        this.inputIndex = this.inputQueuedEnd ? -1 : this.codec.dequeueInputBuffer(-1);
        if (this.inputIndex >= 0) {
            ByteBuffer dstBuf;

            dstBuf = this.codec.getInputBuffer(this.inputIndex);
            dstBuf.clear();
            int sampleSize = this.extractor.readSampleData(dstBuf, 0);
            if (sampleSize <= 0) {
                this.codec.queueInputBuffer(this.inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                this.inputQueuedEnd = true;
                return true;
            }
            if (this.codec == null)
                return false;
            this.codec.queueInputBuffer(this.inputIndex, 0, sampleSize, 0,
                    this.inputEnded ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
            if (!this.inputEnded)
                this.extractor.advance();
        }

        if (this.codec == null)
            return false;
        this.outputIndex = this.codec.dequeueOutputBuffer(this.bufferInfo, 0);
        if (this.outputIndex >= 0) {
            ByteBuffer srcBuf;
            srcBuf = this.codec.getOutputBuffer(this.outputIndex);
            srcBuf.clear();
            // A fresh array per output buffer, sized exactly to bufferInfo.size.
            outputBytes = new byte[bufferInfo.size];
            srcBuf.get(outputBytes);
            processChunk(outputBytes, 0, bufferInfo.size);
            this.codec.releaseOutputBuffer(this.outputIndex, false);
            if (this.bufferInfo.flags == MediaCodec.BUFFER_FLAG_END_OF_STREAM) {
                this.inputEnded = true;
                return false;
            }
        } else if (this.outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            AppLogger.warn("MediaCodec", "decode format changed");
        }
        return true;
    }

    // Releases any codec and extractor from a previous open before building new ones; on a
    // data-source failure the file is deleted and the method returns with no codec, so decode
    // steps return false.
    public void open(String audioPath, RingBuffer buffer) {
        this.path = audioPath;
        this.output = buffer;
        if (codec != null) {
            codec.stop();
            codec.release();
            codec = null;
        }

        if (extractor != null) {
            extractor.release();
        }
        extractor = new MediaExtractor();
        File f = null;
        try {
            f = new File(this.path);
            extractor.setDataSource(this.path);
        } catch (IOException e) {
            e.printStackTrace();
            AppLogger.debug("Mp3Decoding", f.exists() + " : " + f.length());
            AppLogger.debug("Mp3Decoding", "mExtractor setdatasource error " + e.toString() + " , path " + path);
            if (f != null) {
                f.delete();
            }
            return;
        }

        AppLogger.debug("Mp3Decoding", "trackcount: " + extractor.getTrackCount());
        // Only the first track whose MIME type starts with audio/ is selected and configured.
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            format = extractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            if (mime.startsWith("audio/")) {
                AppLogger.debug("Mp3Decoding", "mime " + mime);
                extractor.selectTrack(i);
                try {
                    codec = MediaCodec.createDecoderByType(mime);
                } catch (IOException e) {
                    e.printStackTrace();
                    AppLogger.debug("Mp3Decoding", "mCodec createDecoderByType error " + e.toString());
                    return;
                }
                codec.configure(format, null, null, 0);
                break;
            }
        }

        codec.start();
        if (Build.VERSION.SDK_INT <= 20) {
            inputBuffers = codec.getInputBuffers();
            outputBuffers = codec.getOutputBuffers();
        }

        // These values drive run and processChunk: a rate other than 44100 turns on resampling,
        // and a channel count of 1 turns on stereo widening.
        channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
    }

    byte[] stereoBuffer = null;

    // Mono input is widened by writing each 2-byte sample to both channels: for input bytes a, b,
    // c, d the output is a, b, a, b, c, d, c, d. The loop reads data from index 0; callers pass
    // offset 0.
    void emitPcm(byte[] data, int offset, int length) {
        if (channels == 1) {
            stereoBuffer = new byte[length * 2];
            for (int i = 0; i < length; i += 2) {
                stereoBuffer[i * 2] = data[i];
                stereoBuffer[i * 2 + 2] = data[i];
                stereoBuffer[i * 2 + 1] = data[i + 1];
                stereoBuffer[i * 2 + 3] = data[i + 1];
            }
            data = stereoBuffer;
            offset = offset * 2;
            length = length * 2;
        }
        if (pitch == 0) {
            output.writeRange(data, offset, length);
        } else {
            AudioJNI.applyPitchShift(pitch, resampleHandle);
            // The pitch output area is kept at least 2000 bytes larger than the input and
            // reallocated only when too small.
            if (pitchBuffer == null || pitchBuffer.length < length + 2000)
                pitchBuffer = new byte[length + 2000];
            // changeSoundChunk returns the bytes it produced, which may be zero, so only positive
            // counts are written.
            length = AudioJNI.changeSoundChunk(data, length, pitchBuffer, resampleHandle);
            if (length > 0) {
                output.writeRange(pitchBuffer, 0, length);
            }
        }
    }

    byte[] pitchBuffer = null;

    // At 44100 Hz chunks pass straight to emitPcm; otherwise bytes are staged in pcmBuffer and
    // resampled in fixed blocks of resampleIn.length, with any remainder kept for the next call.
    // resampleIn is allocated in run before decoding starts.
    void processChunk(byte[] data, int offset, int length) {
        if (sampleRate != 44100) {
            pcmBuffer.writeRange(data, offset, length);
            while (pcmBuffer.availableBytes() >= resampleIn.length) {

                pcmBuffer.readInto(resampleIn);

                int ret = AudioJNI.resampleAudio(resampleIn, resampleIn.length, resampleOut);
                if (ret > 0) {
                    emitPcm(resampleOut, 0, ret);
                }
            }
        } else {
            emitPcm(data, offset, length);
        }
    }

    public void begin() {
        start();
    }

    @Override
    public void run() {

        decodeDone = false;
        int sdkVersion = Build.VERSION.SDK_INT;
        // Resampling is started only when the source is not 44100 Hz.
        if (this.sampleRate != 44100) {
            AudioJNI.startResample(2, this.sampleRate, 44100);
        }
        resampleHandle = AudioJNI.openSoundChanger(this.sampleRate, 2);
        // sampleRate / 5 bytes, rounded down to whole 4-byte frames: at 48000 Hz that is 9600
        // bytes, 50 ms of 16-bit stereo.
        resampleIn = new byte[this.sampleRate / 5 / 4 * 4];
        // 控制处理的速度
        while (!inputEnded) {
            try {
                // With more than 140000 bytes waiting the thread sleeps 100 ms, with more than
                // 120000 it sleeps 20 ms, and only below that does it decode another step.
                if (output.availableBytes() > 120000) {
                    if (output.availableBytes() > 140000) {
                        sleep(100);
                        continue;
                    }
                    sleep(20);
                    continue;
                }
                if (sdkVersion <= 20) {
                    if (!decodeStepLegacy()) {
                        break;
                    }
                } else {
                    if (!decodeStep()) {
                        break;
                    }
                }
            } catch (IllegalStateException ile) {
                ile.printStackTrace();
                AppLogger.debug("Mp3Decoding", "decoder  error  " + ile.toString());
            } catch (InterruptedException e) {
                e.printStackTrace();
                break;
            }
        }
        // Once the loop ends the codec is flushed and released here; the native resampler and
        // sound changer are closed after decodeDone is set.
        try {
            if (codec != null)
                codec.flush();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        if (codec != null) {
            codec.release();
            codec = null;
        }
        decodeDone = true;
        AudioJNI.stopResample();
        AudioJNI.closeSoundChanger(resampleHandle);

    }

    // Converts the track duration from microseconds to whole seconds, truncating: 215400000
    // becomes 215. Requires the format set by open.
    public long getDurationSeconds() {
        return format.getLong(MediaFormat.KEY_DURATION) / 1000000;
    }

    // Sets inputEnded and nulls the legacy buffer arrays so the loop stops, waits up to two
    // seconds, interrupts the thread if it is still alive, then releases the codec and extractor.
    public void release() {
        this.inputEnded = true;
        this.inputBuffers = null;
        this.outputBuffers = null;
        long t = System.currentTimeMillis();
        try {
            join(2000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        if (isAlive()) {
            interrupt();
            AppLogger.error("Mp3Decoding", "call free, but thread is alive ");
        }
        Log.i("TEST", "Mp3Decoding free  " + (System.currentTimeMillis() - t));

        if (codec != null) {
            codec.release();
            codec = null;
        }

        if (extractor != null) {
            extractor.release();
            extractor = null;
        }
    }
}
