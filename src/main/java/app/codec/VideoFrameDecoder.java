/*
 * Decodes the video track of an MP4 file to raw frames with a native H.264 decoder. open first
 * parses the file header for SPS and PPS, then opens a platform extractor on the video track and
 * allocates fixed-size buffers. decodeFrame feeds samples until the decoder yields a frame, then
 * returns its bytes and puts the pts in an out-array. release drops the decoder and frees the
 * extractor; it and decodeFrame are synchronized.
 */
package app.codec;

import JNI.pack.H264Decoder;

import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;

public class VideoFrameDecoder {
    /**
     * Stays null when the file has no video track; decodeFrame then returns null.
     */
    H264Decoder decoder;
    long startTime;
    ByteBuffer spsPpsBuffer;
    boolean configPending = true;
    ByteBuffer yuvBuffer;
    byte[] frameBytes;
    MediaExtractor extractor;
    ByteBuffer inputBuffer;

    public VideoFrameDecoder(String path) {
        open(path);
    }

    private void open(String path) {
        readParameterSets(path);
        extractor = new MediaExtractor();
        try {
            extractor.setDataSource(path);
        } catch (IOException e) {
            e.printStackTrace();
        }

        int trackCount = extractor.getTrackCount();
        Log.d("MP4ExtractYUV","Extractor TrackCount "+trackCount);

        for (int i=0; i<trackCount; i++) {
            MediaFormat format = extractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);

            // Every video track is selected and given a new decoder, and the last one found is
            // kept.
            if (mime.startsWith("video/")) {
                extractor.selectTrack(i);
                decoder = new H264Decoder(0);
            }

        }
        startTime = 0;
        configPending = true;
        // Sized for one 480x480 frame as a full plane plus two quarter planes: 230400 + 2 * 57600
        // = 345600 bytes.
        yuvBuffer = ByteBuffer.allocateDirect(480 * 480 + 480 * 480 / 4 * 2);
        // Each compressed sample is read into this fixed 307200-byte direct buffer.
        inputBuffer = ByteBuffer.allocateDirect(307200);

    }

    /**
     * An IOException from header parsing becomes a RuntimeException, so a file whose config cannot
     * be read fails construction.
     */
    private void readParameterSets(String path) {
        Mp4HeaderReader extractor = null;

        try {
            extractor = new Mp4HeaderReader(path);
            extractor.parse();
            AvcConfigRecord avcCrecord = extractor.getAvcConfig();

            byte[] sps = avcCrecord.getSps();
            byte[] pps = avcCrecord.getPps();

            // The extra 8 is for the two 4-byte start codes. The buffer holds start code, SPS,
            // start code, PPS, in that order.
            spsPpsBuffer = ByteBuffer.allocateDirect(sps.length + pps.length + 8);
            byte[] startCode = new byte[]{0x0, 0x0, 0x0, 0x1};
            spsPpsBuffer.put(startCode);
            spsPpsBuffer.put(sps);
            spsPpsBuffer.put(startCode);
            spsPpsBuffer.put(pps);
        } catch (IOException e) {
            throw new RuntimeException("parsePpsSps");
        } finally {
            if (extractor != null) {
                extractor.close();
            }
        }
    }

    /**
     * pts needs at least one slot, which receives the decoder's pts. Returns null at end of stream
     * or when there is no decoder. The loop continues while the decoder reports -1, because
     * several samples may be needed before a frame comes out.
     */
    public synchronized byte[] decodeFrame(long[] pts) {
        if (decoder == null) {
            Log.e("MP4ExtractYUV", "mCodec is null,decode failed.");
            return null;
        }

        System.currentTimeMillis();

        long ptsOut = -1;
        int sampleSize;
        do {
            sampleSize = extractor.readSampleData(inputBuffer, 0);
            if (sampleSize > 0) {
                long extTime =  extractor.getSampleTime();
                long sampleTime = extTime;
                // A sample time of 0 leaves startTime at 0, so the next sample sets it.
                if (startTime == 0) {
                    startTime = sampleTime;
                }

                // the SPS/PPS are fed once, ahead of the first sample
                if (configPending) {
                    configPending = false;
                    // capacity equals the bytes written, so the whole start-code, SPS, start-code,
                    // PPS block is fed, tagged with the first sample's time.
                    int configSize = spsPpsBuffer.capacity();
                    decoder.feedH264Data(spsPpsBuffer, configSize, sampleTime);
                }

                decoder.feedH264Data(inputBuffer, sampleSize, sampleTime);
                yuvBuffer.clear();
                ptsOut = decoder.decodeFrameToDirectBuffer(yuvBuffer);

                extractor.advance();
            } else {
                Log.e("MP4ExtractYUV", "mv effect read finish..");
                return null;
            }
        } while (ptsOut == -1);

        pts[0] = ptsOut;
        int lenth = yuvBuffer.limit();
        // The returned array is reused across calls while the frame size stays the same, so a
        // caller keeping a frame must copy it before the next call.
        if (frameBytes == null || frameBytes.length != lenth) {
            frameBytes = new byte[lenth];
        }
        yuvBuffer.get(frameBytes);
        return frameBytes;
    }

    public synchronized void release() {
        decoder = null;
        if (extractor != null) {
            extractor.release();
            extractor = null;
        }
    }
}
