/*
 * Builds an MP4 file through native muxer calls, using AAC audio encoded here and H.264 frames
 * handed in by the caller. start reads a two-value header file to get a frame rate, opens a
 * per-frame timing file, creates the output file, and starts an AAC encoder that reports back
 * through the AudioCallback methods. The first encoded frame of each stream is passed as that
 * track's setup; later frames are written as data. feedAudio with null data ends audio,
 * onVideoFrame with null ends video, and onFinished fires once both have ended. stop releases the
 * encoder and reader and closes the file.
 */
package app.codec;

import JNI.pack.Mp4Muxer;

import android.util.Log;

import java.io.File;
import java.util.Arrays;

public class Mp4Recorder implements AudioEncoder.AudioCallback {
    private RawFileReader videoReader;
    AacEncoder audioEncoder;
    float frameRate;
    /**
     * Offset added once, to the first timed video frame; a negative value marks the timeline as
     * unset so that early pts values are clamped.
     */
    private int ptsOffset;
    private long ptsAccumulated;
    private boolean ptsUnset;
    private byte[] timeBuffer;
    private RecorderListener listener;
    boolean needVideoTrack = true;
    boolean needAudioTrack = true;
    boolean audioFinished = false;
    boolean videoFinished = false;

    public interface RecorderListener {
        void onStart();
        void onAudioWritten();
        void onFinished();
    }

    /**
     * An accumulatedPts below 0 turns clamping on: the running sum is written as 0 until it climbs
     * back to 0 or above.
     */
    public Mp4Recorder(RecorderListener listener, int accumulatedPts) {
        this.listener = listener;
        ptsOffset = accumulatedPts;
        ptsAccumulated = 0;
        ptsUnset = (ptsOffset < 0);
    }

    /**
     * The bitrate file holds two 4-byte ints. frameRate is the first divided by the second over
     * 1000; for example, 300 and 10000 give 300 / 10.0 = 30.
     */
    public void start(String path, File bitrate, File time) {
        audioFinished = false;
        videoFinished = false;
        timeBuffer = new byte[12];
        byte[] readBuffer = new byte[4];

        RawFileReader reader = new RawFileReader(bitrate);
        reader.open();
        reader.read(readBuffer);
        int rate = ByteUtils.bytesToInt(readBuffer);
        reader.read(readBuffer);
        int frameCount = ByteUtils.bytesToInt(readBuffer);

        // If the second value is 0 or negative, frameRate keeps its previous value, which is 0 on
        // a new instance.
        if (frameCount > 0) {
            float frameTime = frameCount / 1000.0f;
            frameRate = (float) rate / frameTime;
        }
        reader.close();

        videoReader = new RawFileReader(time);
        videoReader.open();

        // The file must exist before the encoder starts, because encoded frames are written
        // straight from its callback.
        Mp4Muxer.createMp4File(path);
        audioEncoder = new AacEncoder(this);
        AudioEncoder.AudioConfig config = new AudioEncoder.AudioConfig();
        config.channelCount = 2;
        config.bitRate = 96 * 1000;
        config.sampleRate = 44100;
        config.bufferSize = 2048;
        config.adtsHeader = false;
        audioEncoder.start(config);
        if (listener != null) listener.onStart();
    }

    /**
     * length may be shorter than data, in which case only the first length bytes are copied and
     * encoded. A null data argument ends audio by stopping the encoder; later calls return at
     * once.
     */
    public void feedAudio(byte[] data, int length) {
        if (audioEncoder == null) return;
        if (data != null) {
            audioEncoder.encode(length == data.length ? data : Arrays.copyOf(data, length));
        }  else {
            //feed audio data finish
            Log.d("Mp4Recorder", "feed audio data finish");
            audioEncoder.stop();
            audioEncoder = null;
        }
    }

    public void stop() {
        if (audioEncoder != null) {
            audioEncoder.stop();
            audioEncoder = null;
        }
        if (videoReader != null) {
            videoReader.close();
            videoReader = null;
        }
        audioFinished = false;
        videoFinished = false;
        Mp4Muxer.closeMp4File();
    }

    @Override
    public void onEncodedAudioFrame(byte[] frame, int pts, int length) {
        // The first non-empty frame goes to mp4AddAACTrack with the whole frame array and a fixed
        // 2048. Later frames are written using length bytes and a pts of 0.
        if (length <= 0) return;
        if (needAudioTrack) {
            needAudioTrack = false;
            int frameLenght = length;
            Mp4Muxer.mp4AddAACTrack(2048, frame, frame.length);
            Log.d("Mp4Recorder", " write aac track, len = " + frameLenght);
        } else {
            Mp4Muxer.mp4WriteAACData(frame, length, 0);
            Log.d("Mp4Recorder", " write aac data, len = " + length );
        }
        if (listener != null)
            listener.onAudioWritten();
    }

    @Override
    public void onAudioReady() {

    }

    @Override
    public void onAudioEncodeFinished() {
        audioFinished = true;
        Log.d("Mp4Recorder", " audio encode finish ");
        // audioFinished was just set, so onFinished fires here only if video has already ended.
        if (audioFinished && videoFinished) {
            if (listener != null)
                listener.onFinished();
        }
    }

    public void onVideoFrame(byte[] frame, int length) {
        if (frame == null) {
            videoFinished = true;
            Log.d("Mp4Recorder", "video encode finish ");
            if (audioFinished && videoFinished) {
                if (listener != null)
                    listener.onFinished();
            }
            return;
        }
        // The first frame creates the H.264 track at a fixed 480x480 with the rate from start, and
        // it consumes no timing record.
        if (needVideoTrack) {
            Mp4Muxer.mp4AddH264Track(frame, length, 480, 480, frameRate);
            needVideoTrack = false;
            Log.d("Mp4Recorder", " write h264 track, len = " + length);
        } else {
            // Each later frame consumes one 12-byte record from the timing file, converted by
            // bytesToInt. The converted value, not the running sum, is what gets written once
            // clamping has ended.
            videoReader.read(timeBuffer);
            long pts = ByteUtils.bytesToInt(timeBuffer);
            if (ptsOffset != 0) {
                pts += ptsOffset;
                ptsOffset = 0;
            }
            // Example with an offset of -100 and records 40, 80, 40. Frame 1: pts is -60 and the
            // sum is -60, so 0 is written. Frame 2: the sum is 20, so 20 is written and clamping
            // ends. Frame 3: 40 is written as is.
            ptsAccumulated += pts;
            // while the offset keeps the running pts negative, clamp it to 0
            if (ptsUnset) {
                pts = ptsAccumulated;
                if (pts < 0) {
                    pts = 0;
                } else {
                    ptsUnset = false;
                }
            }
            Mp4Muxer.mp4WriteH264Data(frame, length, pts);
            Log.d("Mp4Recorder", " write h264 data, len = " + length + " ,pts = " + pts);
        }
    }
}
