/*
 * Turns I420 frames into H.264 with a MediaCodec encoder, working synchronously on the caller's
 * thread. startEncoding creates the codec and picks planar input when the codec lists it,
 * semi-planar otherwise. encodeFrame converts the frame when needed, queues it with a timestamp
 * taken from a frame counter, and delivers whatever output is ready. stopEncoding queues end of
 * stream, waits for the remaining output and releases the codec. codec, frameIndex, convertBuffer
 * and info are shared across these calls without locking.
 */
package app.codec;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;

import java.nio.ByteBuffer;

/**
 * H.264 encoder over MediaCodec, fed with I420 frames on the caller's thread. Output is Annex-B
 * (4-byte start codes); the first output is the SPS/PPS configuration. Callbacks run on the
 * thread that calls encodeFrame and stopEncoding.
 */
public class AvcEncoder {
    private static final String TAG = "AvcEncoder";

    public interface EncodeCallback {
        void onStarted(int flags);

        /** One encoded access unit (or the configuration) in bytes[offset, offset + length). */
        void onEncoded(byte[] bytes, int offset, int length, int flags);

        void onStopped(int flags);
    }

    public static class EncodeConfig {
        public String mimeType = MediaFormat.MIMETYPE_VIDEO_AVC;
        public int width;
        public int height;
        public int frameRate;
        public int bitrate;
        /** Seconds between key frames. */
        public int iFrameInterval;
    }

    private final EncodeCallback callback;
    private final int flags;
    private MediaCodec codec;
    private EncodeConfig config;
    /**
     * True when the codec takes NV12, so each I420 frame is reordered by toNv12 before it is
     * queued.
     */
    private boolean semiPlanar;
    private long frameIndex;
    /**
     * Reused NV12 output, reallocated only when the frame length changes.
     */
    private byte[] convertBuffer;
    private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

    /**
     * flags is handed back unchanged in every callback.
     */
    public AvcEncoder(EncodeCallback callback, int flags) {
        this.callback = callback;
        this.flags = flags;
    }

    public void startEncoding(EncodeConfig config) {
        this.config = config;
        frameIndex = 0;
        try {
            codec = MediaCodec.createEncoderByType(config.mimeType);
            // Planar is kept when listed; semi-planar is chosen only when planar is absent. If
            // neither is listed, planar is still requested and frames go in unconverted.
            int colorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
            semiPlanar = false;
            int[] supported = codec.getCodecInfo().getCapabilitiesForType(config.mimeType).colorFormats;
            boolean planar = false;
            for (int f : supported) {
                if (f == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) {
                    planar = true;
                }
            }
            if (!planar) {
                for (int f : supported) {
                    if (f == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
                        colorFormat = f;
                        semiPlanar = true;
                    }
                }
            }
            MediaFormat format = MediaFormat.createVideoFormat(config.mimeType, config.width, config.height);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
            format.setInteger(MediaFormat.KEY_BIT_RATE, config.bitrate);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, config.frameRate);
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, config.iFrameInterval);
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
        } catch (Exception e) {
            Log.e(TAG, "start failed " + e);
            // With codec null, encodeFrame returns at once and onStarted is not reported, but
            // stopEncoding still reports onStopped.
            codec = null;
            return;
        }
        if (callback != null) {
            callback.onStarted(flags);
        }
    }

    /**
     * Encodes one I420 frame from data[offset, offset + length); endOfStream marks it as the last.
     * Output ready so far is delivered before this returns.
     */
    public void encodeFrame(byte[] data, int offset, int length, boolean endOfStream) {
        if (codec == null) {
            return;
        }
        byte[] frame = data;
        int frameOffset = offset;
        if (semiPlanar) {
            frame = toNv12(data, offset, length);
            frameOffset = 0;
        }
        // If no input buffer frees within 10 ms, this frame is not queued and frameIndex does not
        // advance, but output is still drained.
        int index = codec.dequeueInputBuffer(10000);
        if (index >= 0) {
            ByteBuffer in = codec.getInputBuffer(index);
            in.clear();
            int size = Math.min(in.remaining(), length);
            in.put(frame, frameOffset, size);
            // Frame 3 at 30 fps gets 3 * 1000000 / 30 = 100000 us; with no frame rate the raw
            // index stands in.
            long ptsUs = config.frameRate > 0 ? frameIndex * 1000000L / config.frameRate : frameIndex;
            frameIndex++;
            codec.queueInputBuffer(index, 0, size, ptsUs, endOfStream ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
        }
        // A non-blocking drain, so output lags input and the last frames come out in stopEncoding.
        drain(false);
    }

    /**
     * Sends the end of stream, delivers the remaining output, releases the codec and reports
     * onStopped.
     */
    public void stopEncoding() {
        if (codec != null) {
            try {
                int index = codec.dequeueInputBuffer(10000);
                // With every input buffer busy, taking pending output first lets the codec free
                // one before the second try.
                if (index < 0) {
                    drain(false);
                    index = codec.dequeueInputBuffer(10000);
                }
                if (index >= 0) {
                    codec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                }
                // If no end of stream could be queued, this drain ends at its 2-second deadline.
                drain(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Release runs even when draining threw, and onStopped follows either way.
            try {
                codec.stop();
                codec.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
            codec = null;
        }
        if (callback != null) {
            callback.onStopped(flags);
        }
    }

    private void drain(boolean untilEnd) {
        long deadline = System.currentTimeMillis() + 2000;
        while (true) {
            // A zero timeout returns at once when no output is ready; while waiting for the end,
            // each try waits up to 10 ms.
            int index = codec.dequeueOutputBuffer(info, untilEnd ? 10000 : 0);
            if (index >= 0) {
                if (info.size > 0) {
                    ByteBuffer out = codec.getOutputBuffer(index);
                    out.position(info.offset);
                    out.limit(info.offset + info.size);
                    byte[] bytes = new byte[info.size];
                    out.get(bytes);
                    if (callback != null) {
                        callback.onEncoded(bytes, 0, bytes.length, flags);
                    }
                }
                codec.releaseOutputBuffer(index, false);
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return;
                }
            } else if (!untilEnd || System.currentTimeMillis() > deadline) {
                return;
            }
        }
    }

    /**
     * I420 (Y, U, V planes) to NV12 (Y plane, interleaved UV).
     */
    private byte[] toNv12(byte[] i420, int offset, int length) {
        if (convertBuffer == null || convertBuffer.length != length) {
            convertBuffer = new byte[length];
        }
        // For 640x480, Y takes 307200 bytes, U and V 76800 each at offsets 307200 and 384000, and
        // the UV pairs fill the output from 307200.
        int ySize = config.width * config.height;
        int quarter = ySize / 4;
        System.arraycopy(i420, offset, convertBuffer, 0, ySize);
        for (int i = 0; i < quarter; i++) {
            convertBuffer[ySize + 2 * i] = i420[offset + ySize + i];
            convertBuffer[ySize + 2 * i + 1] = i420[offset + ySize + quarter + i];
        }
        // The same buffer is returned each time; encodeFrame copies it into the codec before the
        // next conversion overwrites it.
        return convertBuffer;
    }
}
