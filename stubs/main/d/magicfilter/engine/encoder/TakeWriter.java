/*
 * Stand-in for the MagicCamera GPU filter engine's MV take writer (renamed
 * d.magicfilter.engine.encoder in the app): encodes each recorded 480x480 I420 camera frame with
 * the device's H.264 encoder (MediaCodec, through app.codec.AvcEncoder, 15 fps, 400 kbit/s) and
 * writes the take's four files in ApiConfig.appDir, as the chorus VideoRecorder does:
 * video.tmp (per encoded buffer a 4-byte length, then the data), timepts.tmp (per frame the gap in
 * ms, 4 bytes, then the running total, 8 bytes), keyframe.tmp (per IDR frame the video.tmp offset,
 * the running time and the timepts.tmp offset) and videoinfo.tmp (the frame count, then the
 * length in whole seconds, as the edit screen reads it).
 */
package d.magicfilter.engine.encoder;

import app.codec.AvcEncoder;
import app.codec.ByteUtils;
import app.codec.TempFile;

import com.quavovo.hsing.utils.ApiConfig;

import java.io.File;

public class TakeWriter implements AvcEncoder.EncodeCallback {

    private final TempFile video;
    private final TempFile times;
    private final TempFile keyFrames;
    private final TempFile info;
    private final AvcEncoder encoder = new AvcEncoder(this, 0);
    private final byte[] longBuffer = new byte[8];
    private long videoPos;
    private long totalMs;
    private int timesPos;
    private int frames;
    private long lastFrameMs = -1;
    /** The gaps of the frames handed to the encoder whose output has not come yet, in order. */
    private final java.util.ArrayDeque<Integer> pendingGaps = new java.util.ArrayDeque<>();

    public TakeWriter() {
        File dir = new File(ApiConfig.appDir);
        dir.mkdirs();
        video = open(dir, "video.tmp");
        times = open(dir, "timepts.tmp");
        keyFrames = open(dir, "keyframe.tmp");
        info = open(dir, "videoinfo.tmp");
        AvcEncoder.EncodeConfig config = new AvcEncoder.EncodeConfig();
        config.mimeType = "video/avc";
        config.width = 480;
        config.height = 480;
        config.frameRate = 15;
        config.bitrate = 400000;
        config.iFrameInterval = 5;
        encoder.startEncoding(config);
    }

    private static TempFile open(File dir, String name) {
        new File(dir, name).delete();
        TempFile f = new TempFile(dir, name);
        f.open();
        return f;
    }

    /** Records one frame taken at the given time (ms). */
    public synchronized void write(byte[] i420, long nowMs) {
        pendingGaps.add(lastFrameMs < 0 ? 60 : (int) (nowMs - lastFrameMs));
        lastFrameMs = nowMs;
        frames++;
        encoder.encodeFrame(i420, 0, i420.length, false);
    }

    /** Ends the take: the encoder is drained and the files are closed. */
    public synchronized void finish() {
        encoder.stopEncoding();
        info.write(ByteUtils.intToBytes(frames));
        info.write(ByteUtils.intToBytes((int) (totalMs / 1000)));
        video.close();
        times.close();
        keyFrames.close();
        info.close();
    }

    @Override
    public void onStarted(int flags) {
    }

    @Override
    public void onEncoded(byte[] bytes, int offset, int length, int flags) {
        if (length > 4 && (bytes[offset + 4] & 0x1F) == 5) {
            ByteUtils.longToBytes(videoPos, longBuffer);
            keyFrames.write(longBuffer);
            ByteUtils.longToBytes(totalMs, longBuffer);
            keyFrames.write(longBuffer);
            keyFrames.write(ByteUtils.intToBytes(timesPos));
        }
        video.write(ByteUtils.intToBytes(length));
        video.write(bytes, offset, length);
        videoPos += length + 4;
        Integer gap = pendingGaps.poll();
        if (gap != null) {
            times.write(ByteUtils.intToBytes(gap));
            totalMs += gap;
            ByteUtils.longToBytes(totalMs, longBuffer);
            times.write(longBuffer);
            timesPos += 12;
        }
    }

    @Override
    public void onStopped(int flags) {
    }
}
