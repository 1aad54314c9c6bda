/*
 * Burns a bitmap watermark into the video track of a file and writes the result, with the original
 * audio, to a new file through Mp4Muxer. The constructor opens the source with MediaExtractor and
 * picks the track indices, and start() launches one worker thread that executes run(). run()
 * decodes each video sample with MediaCodec and brings the frame to a tight width x height YUV
 * 4:2:0 buffer. It blends the watermark in ARGB space, converts back and hands the frame to
 * H264Encoder, then copies the compressed audio samples unchanged into an AAC track. Progress goes
 * to the listener from 50 to 80 during video, 80 to 99 during audio, and 100 at the end, while
 * cancel() sets a volatile flag that the decode and copy loops check.
 */
package com.syderia;

import JNI.pack.Mp4Muxer;
import JNI.pack.yuv;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;

import com.quavovo.hsing.listener.ProgressListener;
import com.quavovo.hsing.utils.FileUtils;
import com.syderia.WatermarkProgressDialog.WatermarkBitmap;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

public class WatermarkMp4Writer implements Runnable {
    /**
     * Track indices within the extractor, where -1 means no such track was found.
     */
    private int audioTrack = -1;
    private int videoTrack = -1;
    private MediaExtractor extractor;

    private WatermarkBitmap watermark;
    private ProgressListener progressListener;
    private int songId;

    private H264Encoder frameEncoder;

    public WatermarkMp4Writer(WatermarkBitmap watermark, int songId, String fileName,
                              ProgressListener progressListener) {
        this.watermark = watermark;
        this.songId = songId;
        this.progressListener = progressListener;

        extractor = new MediaExtractor();

        try {
            extractor.setDataSource(fileName);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // If several tracks match, the last one wins, and any non-video track counts as audio.
        // With no video track, videoTrack stays -1 and start() does nothing.
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            MediaFormat format = extractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            if (mime.startsWith("video/")) {
                videoTrack = i;
            } else {
                audioTrack = i;
            }
        }
        cancelled = false;
    }


    /**
     * Packs a 2-byte AAC AudioSpecificConfig as a bit string of 5 bits object type, 4 bits
     * sample-rate index, 4 bits channel count and 3 zero bits, each field left-padded with zeros.
     * Each value must fit its width, or replace() gets a negative start and throws. Example:
     * objectType 2, 44100 Hz (index 4) and 2 channels give 00010 0100 0010 000, so the bytes are
     * 0x12 and 0x10.
     */
    private byte[] buildAacConfig(int objectType, int samplerate, int channelnum){
        byte[] audioTagData = new byte[2];
        StringBuffer audioObjectType = new StringBuffer("00000");
        StringBuffer samplingFrequencyIndex = new StringBuffer("0000");
        StringBuffer channelConfiguration = new StringBuffer("0000");
        StringBuffer others = new StringBuffer("000");

        String aot = Integer.toBinaryString(objectType);// ObjectType
        audioObjectType.replace(audioObjectType.length() - aot.length(), audioObjectType.length(), aot);
        String sfi = Integer.toBinaryString(getSampleRateIndex(samplerate));// samplerate index
        samplingFrequencyIndex.replace(samplingFrequencyIndex.length() - sfi.length(), samplingFrequencyIndex.length(), sfi);
        String c = Integer.toBinaryString(channelnum);// channel num
        channelConfiguration.replace(channelConfiguration.length() - c.length(), channelConfiguration.length(), c);
        String check = audioObjectType.toString() + samplingFrequencyIndex.toString() + channelConfiguration.toString() + others.toString();
        for (int i = 0; i < audioTagData.length; i++) {
            // A byte whose top bit is 0 parses directly from its low 7 bits. Otherwise the low 7
            // bits are negated and reparsed to get the signed value: for 10010000 the low bits
            // give 16, ~16 + 1 is -16, its last 7 binary digits are 1110000 = 112, and -112 is the
            // byte 0x90.
            if (check.charAt(8*i) == '0') {
                audioTagData[i] = Integer.valueOf(check.substring(8*i+1,8*i+8),2).byteValue();
            } else {// transform to complement
                String temp = Integer.toBinaryString(~Integer.valueOf(check.substring(8*i+1,8*i+8),2).byteValue() + 1);
                audioTagData[i] = (byte) (Integer.valueOf(temp.substring(temp.length()-7,temp.length()),2) * -1);
            }
        }
        return audioTagData;
    }

    /**
     * Does nothing when the constructor found no video track, and the started flag keeps repeated
     * calls from launching a second worker.
     */
    public void start() {
        if (videoTrack == -1) {
            return;
        }

        if (started != 1) {
            started = 1;
            Thread thread = new Thread(this);
            thread.start();
        }

    }

    private int started = 0;

    @Override
    public void run() {
        // The output is opened first, so the exit paths below, including the decoder-creation
        // failure, can close it and delete it where needed.
        Mp4Muxer.createMp4File(FileUtils.getVideoDir() + songId + ".mv");

        MediaFormat format = extractor.getTrackFormat(videoTrack);

        int width = format.getInteger(MediaFormat.KEY_WIDTH);
        int height = format.getInteger(MediaFormat.KEY_HEIGHT);
        long videoDuration = format.getLong(MediaFormat.KEY_DURATION);
        float durationS = videoDuration * 1.0f / 1000.0f / 1000.0f;

        // KEY_DURATION is in microseconds, so durationS is in seconds, and the frame count assumes
        // 15 per second. A 10 s track gives framesNumber 150 and an encoder argument of 150 / 0.01
        // = 15000.
        int frameRate = 15;
        int framesNumber = (int) (durationS * frameRate);
        frameEncoder = new H264Encoder(width, height, framesNumber / (durationS / 1000));

        // 解码视频并写入mp4
        int outputColorFormat = frameEncoder.getColorFormat();
        // The decoder is configured with the encoder's color format, so decoded frames arrive in
        // the layout that the conversion branches and encodeFrame use.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, outputColorFormat);

        extractor.selectTrack(videoTrack);

        int[] desSize = null;
        MediaCodec decoder = null;
        try {
            decoder = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
            decoder.configure(format, null, null, 0);
        } catch (IOException e) {
            e.printStackTrace();
            frameEncoder.release();
            Mp4Muxer.closeMp4File();
            extractor.release();
            new File(FileUtils.getVideoDir() + songId + ".mv").delete();
            return;
        }

        decoder.start();

        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        ByteBuffer[] inputBuffers = decoder.getInputBuffers();
        ByteBuffer[] outputBuffers = decoder.getOutputBuffers();

        int frameIndex = 0;

        // Each pass feeds at most one compressed sample to the decoder, then drains the output
        // buffers that are ready. It ends on cancellation or when the flags of the last dequeued
        // output carry end of stream.
        while (!cancelled) {
            // 送入待解码的数据
            int inputIndex = decoder.dequeueInputBuffer(10000);
            if (inputIndex >= 0) {
                ByteBuffer inputBuffer = inputBuffers[inputIndex];
                inputBuffer.clear();
                int sampleSize = extractor.readSampleData(inputBuffer, 0);
                // The sample time is handed to the encoder before the sample is queued, and this
                // also happens on the final empty read.
                frameEncoder.addTimestamp(extractor.getSampleTime());
                // A negative size means the extractor has no more samples, so an empty buffer
                // carries the end-of-stream flag to the decoder.
                if (sampleSize < 0) {
                    decoder.queueInputBuffer(inputIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    extractor.advance();
                } else {
                    decoder.queueInputBuffer(inputIndex, 0, sampleSize, extractor.getSampleTime(), 0);
                    extractor.advance();
                }
            } else {
                // If no input buffer is free, wait 5 ms, then drain output so input buffers can
                // free up.
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // 解码
            int outputIndex = decoder.dequeueOutputBuffer(info, 10000);
            // Each processed buffer is released and the next one dequeued inside this loop.
            // Format-changed, try-again and buffers-changed codes end the drain so the outer loop
            // can feed more input.
            while (!cancelled) {
                if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // 格式变换
                    Log.w("WaterMark2Mp4", "format changed");
                    break;
                }
                if (outputIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    // 超时
                    Log.w("WaterMark2Mp4", "解码当前帧超时");
                    break;
                }
                if (outputIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    // output buffer changed
                    outputBuffers = decoder.getOutputBuffers();
                    Log.w("WaterMark2Mp4", "output buffers changed");
                    break;
                }
                if (outputIndex >= 0) {
                    // The target holds a tight width x height YUV 4:2:0 frame, so 640x480 gives
                    // 460800 bytes. A decoder buffer of exactly that size is copied as is. A
                    // padded one is read whole and cropped by clipYUV, using the stride and slice
                    // height that getYuvLayout computes once and caches in desSize.
                    ByteBuffer outputBuffer = outputBuffers[outputIndex];

                    // 如果长度大于0, 表示是视频数据
                    if (info.size > 0) {
                        // width x height 的 YUV420 帧大小
                        byte[] dstData = new byte[width * height * 3 / 2];

                        // 是否已经为每帧大小相同的数据
                        if (dstData.length == info.size) {
                            outputBuffer.get(dstData);
                            outputBuffer.clear();
                        } else { // 需要重新排列
                            final byte[] data = new byte[info.size];
                            outputBuffer.get(data);
                            outputBuffer.clear();
                            if (desSize == null) {
                                desSize = getYuvLayout(format, info.size);
                            }
                            boolean semiPlanar = outputColorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar
                                    || outputColorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar;
                            WaterMarkJni.clipYUV(data, desSize[0], desSize[1], dstData, width, height, semiPlanar);
                        }

                        // The frame becomes one int per pixel, gets the watermark merged in, and
                        // is converted back in place into dstData. Value 19 uses I420 routines, 21
                        // and 39 use NV12, and 20 uses YV12. Any other value is still encoded, but
                        // without the watermark.
                        int[] pixels = new int[width * height];
                        if (19 == outputColorFormat) {
                            yuv.i420toargbint(dstData, pixels, width, height);
                            WaterMarkJni.mergeARGB1toARGB2(watermark.pixels, watermark.width, watermark.height,
                                    pixels, width, height);
                            yuv.intargbtoi420(pixels, dstData, width, height);
                        } else if (21 == outputColorFormat) {
                            yuv.nv12toargbint(dstData, pixels, width, height);
                            WaterMarkJni.mergeARGB1toARGB2(watermark.pixels, watermark.width, watermark.height,
                                    pixels, width, height);
                            yuv.intargbtonv12(pixels, dstData, width, height);
                        } else if (20 == outputColorFormat) {
                            yuv.yv12toargbint(dstData, pixels, width, height);
                            WaterMarkJni.mergeARGB1toARGB2(watermark.pixels, watermark.width, watermark.height,
                                    pixels, width, height);
                            yuv.intargbtoyv12(pixels, dstData, width, height);
                        } else if (39 == outputColorFormat) {
                            yuv.nv12toargbint(dstData, pixels, width, height);
                            WaterMarkJni.mergeARGB1toARGB2(watermark.pixels, watermark.width, watermark.height,
                                    pixels, width, height);
                            yuv.intargbtonv12(pixels, dstData, width, height);
                        }

                        frameEncoder.encodeFrame(dstData);
                    }

                    // Releasing without rendering returns the buffer to the decoder, and the
                    // dequeue that follows lets this loop continue with the next frame.
                    decoder.releaseOutputBuffer(outputIndex, false);
                    outputIndex = decoder.dequeueOutputBuffer(info, 10000);
                    frameIndex++;
                    if (frameIndex > framesNumber) {
                        frameIndex = framesNumber;
                    }
                    // Video progress spans 50 to 80, and the clamp keeps extra frames from passing
                    // 80. Frame 30 of 150 gives 30 * 30 / 150 + 50 = 56.
                    progressListener.onProgress(frameIndex * (80 - 50) / framesNumber + 50);
                }
            }

            // 句尾
            if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                Log.w("WaterMark2Mp4", "buffer stream end");
                break;
            }
        }
        // Video resources are released before the audio pass, but the extractor stays open because
        // the audio samples are read from it next.
        decoder.stop();
        decoder.release();
        frameEncoder.release();
        extractor.unselectTrack(videoTrack);

        if (audioTrack != -1) {
        // 解码音频并写入mp4
        extractor.selectTrack(audioTrack);
        MediaFormat audioFormat = extractor.getTrackFormat(audioTrack);
        int samplerate = audioFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        int channelCount = audioFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        long duration = audioFormat.getLong(MediaFormat.KEY_DURATION);
        // Audio progress uses the same 15-per-second estimate, so a 10 s track gives
        // audioFrameNumber 150.
        duration = duration * 15 / 1000 / 1000;
        ByteBuffer buffer = ByteBuffer.allocate(10240);
        int audioFrameNumber = (int) duration;
        int audioFrameIndex = 0;
        // Object type 2 plus the track's sample rate and channel count make the two configuration
        // bytes that are passed with the new AAC track.
        byte[] audioSpecificConfig = buildAacConfig(2, samplerate, channelCount);
        // Integer division: 44100 gives 1024, 22050 gives 2048, and 48000 gives 940.
        Mp4Muxer.mp4AddAACTrack(44100 * 1024 / samplerate, audioSpecificConfig, audioSpecificConfig.length);
        while (!cancelled) {
            int readCount = extractor.readSampleData(buffer, 0);
            if(readCount<0){
                break;
            }

            byte[] frame = new byte[readCount];
            buffer.get(frame, 0, readCount);
            buffer.clear(); //must do it

            extractor.advance();
            // Samples are written in extraction order with their compressed bytes unchanged.
            Mp4Muxer.mp4WriteAACData(frame, frame.length, 0);

            audioFrameIndex++;
            if (audioFrameIndex > audioFrameNumber) {
                audioFrameIndex = audioFrameNumber;
            }
            // Audio progress spans 80 to 99 with integer division: with audioFrameNumber 150,
            // sample 75 gives 80 + 19 * 75 / 150 = 89.
            if (!cancelled)
                progressListener.onProgress(80 + 19 * audioFrameIndex / audioFrameNumber);
        }
        }

        // Both finished and cancelled runs close the output and release the extractor. Only a
        // cancelled run deletes the file, and only a run that was not cancelled reports 100.
        Mp4Muxer.closeMp4File();

        extractor.release();
        if (!cancelled)
            progressListener.onProgress(100);
        else{
            File file = new File(FileUtils.getVideoDir() + songId + ".mv");
            file.delete();
        }

        Log.w("WaterMark2Mp4", "finish");
    }

    /**
     * @return pair<width, height>
     */
    private int[] getYuvLayout(MediaFormat inputFormat, int size) {
        // Works out the padded layout of a decoder buffer of size bytes so that clipYUV can crop
        // it. Width and height start from the track size and are narrowed by any crop rectangle.
        // Stride and slice height come from the format, or stay 0 when reading them throws.
        int width;
        int height;

        int stride = 0;
        int sliceHeight = 0;

        // native buffer 宽 高
        width = inputFormat.getInteger(MediaFormat.KEY_WIDTH);
        height = inputFormat.getInteger(MediaFormat.KEY_HEIGHT);

        // 有裁剪信息时使用裁剪后的宽高
        if (inputFormat.containsKey(MediaFormat.KEY_CROP_LEFT) && inputFormat.containsKey(MediaFormat.KEY_CROP_RIGHT)) {
            width = inputFormat.getInteger(MediaFormat.KEY_CROP_RIGHT) + 1 - inputFormat.getInteger(MediaFormat.KEY_CROP_LEFT);
        }
        if (inputFormat.containsKey(MediaFormat.KEY_CROP_TOP) && inputFormat.containsKey(MediaFormat.KEY_CROP_BOTTOM)) {
            height = inputFormat.getInteger(MediaFormat.KEY_CROP_BOTTOM) + 1 - inputFormat.getInteger(MediaFormat.KEY_CROP_TOP);
        }

        // 读取格式中的 stride 和 sliceHeight, 没有时保持为 0
        try {
            stride = inputFormat.getInteger(MediaFormat.KEY_STRIDE);
            sliceHeight = inputFormat.getInteger(MediaFormat.KEY_SLICE_HEIGHT);
        } catch (Exception e) {
        }

        // Without a slice height, the code tries alignments until stride * sliceHeight * 3 / 2
        // equals size. The stride alignment runs over powers of two from 16 to 128 and the height
        // alignment up to that value, and only the height is searched when the stride is known.
        // Example: 1280x720 with size 1413120 fails at 16/16 and 32/16 (720 rows), then matches at
        // 32/32, giving stride 1280 and slice height 736.
        if (sliceHeight == 0){
            if (stride == 0) {
                l1:
                for (int i = 16; i <= 128; i <<= 1) {
                    for (int j = 16; j <= i; j <<= 1) {
                        stride = ((width - 1) / i + 1) * i;
                        sliceHeight = ((height - 1) / j + 1) * j;
                        if (stride * sliceHeight * 3 / 2 == size) {
                            break l1;
                        }
                    }
                }
            } else {
                for (int i = 16; i <= 128; i <<= 1) {
                    sliceHeight = ((height - 1) / i + 1) * i;
                    if (stride * sliceHeight * 3 / 2 == size) {
                        break;
                    }
                }
            }

            // 如果stride和sliceHeight所计算的值和总大小对应不上, 改用宽高
            if (stride * sliceHeight * 3 / 2 != size) {
                stride = width;
                sliceHeight = height;
            }
        }

        // 看看真实宽高能否组成一个YUV数据
        if (width * height * 3 / 2 == size) {
            // A size equal to the tight frame means there is no padding, so the plain height is
            // kept. Otherwise the stride becomes the width, and the pair describes the buffer's
            // full padded dimensions.
            sliceHeight = height;
        } else {
            width = stride;
        }

        return new int[]{width, sliceHeight};
    }

    /**
     * Volatile because cancel() writes it from another thread while the worker's loops read it.
     */
    private volatile boolean cancelled;

    public void cancel() {
        cancelled = true;
    }

    /**
     * Returns the first index whose threshold is at or below samplingRate, scanning from the
     * largest threshold down. For example, 44100 passes the first four and stops at 37566, giving
     * 4, and a rate below every threshold gives 11.
     */
    private int getSampleRateIndex(int samplingRate) {
        final int[] samplingRateArray = {92017, 75132, 55426, 46009, 37566, 27713, 23004, 18783, 13856, 11502, 9391};
        for (int i = 0; i < samplingRateArray.length; i++) {
            if (samplingRateArray[i] <= samplingRate) {
                return i;
            }
        }

        return samplingRateArray.length;
    }
}
