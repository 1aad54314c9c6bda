/*
 * Encodes raw YUV frames to H.264 with `MediaCodec` and passes the output to the native
 * `Mp4Muxer`. The constructor gathers the AVC encoder color formats that match a preference list,
 * then tries them in order until configure and start succeed. `getColorFormat` reports which
 * layout callers must feed. For each frame, the caller pushes a capture timestamp with
 * `addTimestamp` and then calls `encodeFrame`. That method queues the input, drains the output,
 * sends SPS/PPS to the muxer as the track header, and writes every other frame with a millisecond
 * delta built from the queued timestamps.
 */
package com.syderia;

import JNI.pack.Mp4Muxer;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

public class H264Encoder {

    private MediaCodec codec;
    private MediaCodec.BufferInfo bufferInfo;
    private int width;
    private int height;
    private float frameRate;

    private int colorFormat; // 最终使用的颜色格式
    /**
     * Counts queued input frames; the codec presentation time is derived from it, not from the
     * caller's timestamps.
     */
    private long frameIndex = 0;

    /**
     * Holds capture times in microseconds. Each non-config output buffer consumes one, so one must
     * be added per frame before its output is drained; polling an empty queue yields null and the
     * unboxing throws.
     */
    private LinkedBlockingQueue<Long> timestampQueue;
    /**
     * Holds the previous frame's time in ms, but briefly holds the delta in between the two
     * assignments in `encodeFrame`.
     */
    private long lastPresentationTimeMs;

    /**
     * Stays set until a data frame whose first NAL unit is not IDR is handled; frames that start
     * with IDR leave it set.
     */
    private boolean waitingForKeyFrame = true;
    private byte[] pendingFrame;


    public H264Encoder(int width, int height, float frameRate) {
        this.width = width;
        this.height = height;
        this.frameRate = frameRate;
        timestampQueue = new LinkedBlockingQueue<>();
        // The scratch copy used to search the first frame for an IDR; the copy assumes that
        // encoded frame fits in width*height bytes.
        pendingFrame = new byte[width * height];
        collectColorFormats();
        try {
            codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        } catch (IOException ex) {
            Log.e("H264Encoder", "create mMediaEncoder failed.");
            ex.printStackTrace();
            return;
        }
        bufferInfo = new MediaCodec.BufferInfo();

        // Tries each collected format in order; the first that configures and starts wins. An
        // empty list makes `get(0)` throw, and the catch then stops the loop because `index` (1)
        // is already past the size.
        int index = 0;
        while (true) {
            try {
                colorFormat = colorFormats.get(index++);
                MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
                // The settings are fixed at 400 kbps, 15 fps and a keyframe every 5 s; the
                // `frameRate` argument is not used here.
                format.setInteger(MediaFormat.KEY_BIT_RATE, 400_000);
                format.setInteger(MediaFormat.KEY_FRAME_RATE, 15);
                format.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
                format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 5);
                codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                codec.start();
                break;
            } catch (Exception e) {
                // ignored.
                if (index >= colorFormats.size()) {
                    Log.e("H264Encoder", "no supported color format.");
                    break;
                }
            }
        }
    }

    /**
     * This initializer runs before the constructor body, so `collectColorFormats` sees null and
     * creates the list.
     */
    private List<Integer> colorFormats = null;

    /**
     * Scans every AVC encoder on the device and adds each preferred format it supports in
     * preference order, so the same format may appear once per codec.
     */
    private void collectColorFormats() {
        if (colorFormats == null) colorFormats = new ArrayList<>();
        for (int i = 0; i < MediaCodecList.getCodecCount(); i++) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
            if (!codecInfo.isEncoder()) continue;

            for (String type : codecInfo.getSupportedTypes()) {
                if (type.equals(MediaFormat.MIMETYPE_VIDEO_AVC)) {
                    MediaCodecInfo.CodecCapabilities capabilities = codecInfo.getCapabilitiesForType(type);
                    for (int suportColorFormat : preferredColorFormats) {
                        for (int j = 0; j < capabilities.colorFormats.length; j++) {
                            Log.d("H264Encoder", "suportColorFormat = " + suportColorFormat + " capabilities " + capabilities.colorFormats[j]);
                            if (suportColorFormat == capabilities.colorFormats[j]) {
                                colorFormats.add(suportColorFormat);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Preference order, semi-planar first; it also sets the order in which the constructor tries
     * formats.
     */
    private final int[] preferredColorFormats = {
            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar,
            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar,
            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar,
            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar,
    };

    public void addTimestamp(long timestamp) {
        timestampQueue.add(timestamp);
    }

    public int getColorFormat() {
        return colorFormat;
    }

    /**
     * Null data does nothing beyond fetching buffer arrays. Otherwise it queues one frame with a
     * 10 ms wait and drains output until the codec reports nothing ready, or returns early when
     * the buffers or the format change.
     */
    public void encodeFrame(byte[] data) {
        ByteBuffer[] inputBuffers = codec.getInputBuffers();
        ByteBuffer[] outputBuffers = codec.getOutputBuffers();
        if (data != null) {
            // 输入阶段
            int inputBufferIndex = codec.dequeueInputBuffer(10 * 1000);
            if (inputBufferIndex >= 0) {
                ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
                inputBuffer.clear();
                inputBuffer.put(data, 0, data.length);
                // The pts assumes 15 fps: frame 3 gives 3 * 1000000 / 15 = 200000 us.
                long ptsUsec = frameIndex++ * 1000000 / 15;
                codec.queueInputBuffer(inputBufferIndex, 0, data.length, ptsUsec, 0);
            }

            // 输出阶段
            int outIndex = codec.dequeueOutputBuffer(bufferInfo, 10 * 1000);
            while (outIndex != MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (outIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    codec.getOutputBuffers();
                    return;
                } else if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    Log.w("H264Encoder", "format changed");
                    return;
                } else if (outIndex >= 0) {
                    ByteBuffer outputBuffer = outputBuffers[outIndex];
                    if (bufferInfo.size > 0) {
                        byte[] sync = new byte[bufferInfo.size];
                        outputBuffer.position(bufferInfo.offset);
                        outputBuffer.limit(bufferInfo.offset + bufferInfo.size);
                        outputBuffer.get(sync, 0, bufferInfo.size);
                        // Reads the NAL type from the byte after a 4-byte start code; 7 and 8 are
                        // the H.264 SPS and PPS, which become the muxer track header.
                        int nalType = outputBuffer.get(4) & 0x0f;
                        if (nalType == 7 || nalType == 8) {
                            Mp4Muxer.mp4AddH264Track(sync, sync.length, width, height, frameRate);
                            // Resetting to 0 makes the first data frame after a header get its
                            // whole timestamp as its delta.
                            lastPresentationTimeMs = 0;
                        } else {
                            long presentationTimeUs = timestampQueue.poll();
                            if (waitingForKeyFrame) {
                                int nalCode = (sync[4] & 0x1f);
                                if (nalCode != 5) {
                                    System.arraycopy(sync, 0, pendingFrame, 0, bufferInfo.size);
                                    // The search starts at 4 to skip the buffer's own leading
                                    // start code and stops at the first NAL of type 5 (IDR). When
                                    // one is found, the frame is cut to begin there, which drops
                                    // the NAL units before it.
                                    int startCodePos = findStartCode(pendingFrame, 4);
                                    while (startCodePos != -1) {
                                        if ((pendingFrame[startCodePos + 4] & 0x1f) == 5) {
                                            break;
                                        }
                                        startCodePos = findStartCode(pendingFrame, startCodePos + 4);
                                    }

                                    if (startCodePos != -1) {
                                        sync = Arrays.copyOfRange(pendingFrame, startCodePos, bufferInfo.size);
                                    }
                                    waitingForKeyFrame = false;
                                }
                            }

                            // The timestamp becomes ms and is converted to a delta, then stored
                            // back as absolute. For example, 1000000 then 1066000 us give a first
                            // delta of 1000 (after a header) and then 66.
                            presentationTimeUs = presentationTimeUs / 1000;
                            lastPresentationTimeMs = presentationTimeUs - lastPresentationTimeMs;
                            Mp4Muxer.mp4WriteH264Data(sync, sync.length, lastPresentationTimeMs);
                            lastPresentationTimeMs = presentationTimeUs;
                        }
                    }
                    codec.releaseOutputBuffer(outIndex, false);
                    outIndex = codec.dequeueOutputBuffer(bufferInfo, 10 * 1000);
                }
            }
            // Reached whenever draining ends because no output is ready within 10 ms.
            Log.w("H264Encoder", "编码当前帧超时");
        }
    }

    /**
     * `codec` is null afterwards, so no encoder method may be called after release.
     */
    public void release() {
        codec.stop();
        codec.release();
        codec = null;
    }

    /**
     * Returns the index of the next 00 00 00 01 at or after `offset`, or -1. The bound `length -
     * 3` keeps `i + 3` inside the array.
     */
    private int findStartCode(byte[] datas, int offset) {
        int i;
        for (i = offset; i < datas.length - 3; i++) {
            if (datas[i] == 0x00 && datas[i + 1] == 0x00 && datas[i + 2] == 0x00 && datas[i + 3] == 0x01) {
                return i;
            }
        }
        return -1;
    }
}
