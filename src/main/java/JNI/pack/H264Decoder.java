package JNI.pack;

import java.nio.ByteBuffer;

/**
 * Native H.264 decoder. Annex-B data (start codes included) is fed with feedH264Data; decoded
 * frames come out as I420 into a direct buffer.
 */
public class H264Decoder {

    /** Native decoder state, set by init. */
    private long handle;

    public H264Decoder(int colorFormat) {
        init(colorFormat);
    }

    private native void init(int colorFormat);

    /**
     * Feeds the first length bytes of a direct buffer, presented at pts (microseconds).
     */
    public native int feedH264Data(ByteBuffer data, int length, long pts);

    /**
     * Writes the next decoded frame into out (its limit set to the frame size) and returns its
     * pts, or -1 when no frame is ready yet.
     */
    public native long decodeFrameToDirectBuffer(ByteBuffer out);
}
