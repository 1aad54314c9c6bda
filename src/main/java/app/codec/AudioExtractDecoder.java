/*
 * Decodes the first usable audio track of a media file to raw PCM with the platform MediaExtractor
 * and a MediaCodec decoder, and pushes each decoded chunk to a PcmListener. The constructor opens
 * the source, selects the first track whose MIME type starts with "audio/", then configures and
 * starts a decoder for it. Callers then call decodeSample repeatedly until it returns false, and
 * call release afterwards. decodeSample and release are both synchronized on the instance, so a
 * release on one thread cannot interleave with a decode step on another.
 */
package app.codec;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;

public class AudioExtractDecoder {
    public interface PcmListener{
        void onPcmData(byte[] pcm, long pts);
    }
    /**
     * The extractor is created eagerly; if setDataSource fails, the exception is only printed and
     * the track scan runs on an extractor with no source.
     */
    MediaExtractor extractor =  new MediaExtractor();
    MediaCodec codec;
    MediaFormat format;
    private PcmListener listener;
    public AudioExtractDecoder(String path, PcmListener listener){
        try {
            extractor.setDataSource(path);
        } catch (IOException e) {
            e.printStackTrace();
        }
        this.listener = listener;
        int trackCount = extractor.getTrackCount();
        Log.d("MP4ExtractPCM","Extractor TrackCount "+trackCount);

        // Stops at the first audio track whose decoder is created and configured; if creation
        // throws, later audio tracks are tried. format ends up holding the last format read, which
        // is the selected track's format only when the loop breaks.
        for (int i=0; i<trackCount; i++) {
            format = extractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);

            if (mime.startsWith("audio/")) {
                extractor.selectTrack(i);
                try {
                    codec = MediaCodec.createDecoderByType(mime);
                    codec.configure(format, null, null, 0 );
                    break;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }

        // codec stays null when no audio track could be used; decodeSample then logs and returns
        // true without doing any work.
        if (codec != null) {
            codec.start();
        } else {
            Log.e("MP4ExtractPCM","mCodec is null ...");
        }
    }

    public synchronized void release() {
        try {
            codec.stop();
            codec.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (extractor != null) {
            extractor.release();
            extractor = null;
        }
    }

    /**
     * Each call feeds at most one compressed sample and then drains whatever output is ready.
     * Returns false only after the end of stream has been fully drained; true means call again,
     * and that includes the null-codec case.
     */
    public synchronized boolean decodeSample() {
        if (codec == null) {
            Log.e("MP4ExtractPCM", "mCodec is null,decode failed.");
            return true;
        }

        System.currentTimeMillis();

        ByteBuffer[] inputBuffers = codec.getInputBuffers();
        ByteBuffer[] outputBuffers = codec.getOutputBuffers();

        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

        // A timeout of -1 blocks until an input buffer is free.
        int inIndex = codec.dequeueInputBuffer(-1);
        long pts = 0;
        if (inIndex >= 0) {
            ByteBuffer buffer = inputBuffers[inIndex];
            buffer.clear();
            int sampleSize = extractor.readSampleData(buffer, 0);
            if (sampleSize > 0) {
                // pts is the sample time of the sample just queued, and every PCM chunk drained in
                // this call is tagged with it, even if the chunk came from an earlier sample. The
                // presentation time actually queued to the codec is 0.
                pts = (extractor.getSampleTime());
                codec.queueInputBuffer(inIndex, 0, sampleSize, 0, 0);
                extractor.advance();
            } else {
                Log.e("MP4ExtractPCM", "mv effect read finish..");
                // An empty read means the extractor is exhausted: an empty end-of-stream buffer is
                // queued, then the loop blocks on output until the decoder returns a buffer
                // flagged end of stream. pts is still 0 on this path.
                codec.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                while ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0) {
                    int eosIndex = codec.dequeueOutputBuffer(info, -1);
                    // With the buffer-array API, the cached array must be fetched again when the
                    // codec reports a change; otherwise indices would point into the old buffers.
                    if (eosIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                        outputBuffers = codec.getOutputBuffers();
                    } else if (eosIndex >= 0) {
                        ByteBuffer out = outputBuffers[eosIndex];
                        // clear resets position to 0 and limit to capacity, then get copies
                        // info.size bytes starting at position 0.
                        byte[] pcm = new byte[info.size];
                        out.clear();
                        out.get(pcm);
                        codec.releaseOutputBuffer(eosIndex, false);
                        // Empty chunks, such as the end-of-stream buffer itself, are not
                        // forwarded.
                        if (listener != null && pcm.length > 0) {
                            listener.onPcmData(pcm, pts);
                        }
                    }
                }
                return false;
            }
        }

        int outIndex;
        while (true) {
            // A timeout of 0 polls without waiting, and the loop stops at the first negative
            // status code.
            outIndex = codec.dequeueOutputBuffer(info, 0);
            if (outIndex >= 0) {
                ByteBuffer buffer = outputBuffers[outIndex];
                byte[] pcm = new byte[info.size];
                buffer.clear();
                buffer.get(pcm);
                codec.releaseOutputBuffer(outIndex, false);
                if (listener != null) {
                    listener.onPcmData(pcm, pts);
                }
            } else {
                break;
            }
        }

        return true;
    }

}
