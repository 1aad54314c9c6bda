/*
 * Native Opus encoder lifecycle: create returns a long handle, encodeToNetwork uses it, and
 * destroy releases it.
 */
package JNI.pack;

public class OpusEncoderJNI {
    public static native long create(int sample_rate, int channels, int bitrate);

    public static native void destroy(long encoder);

    public static native int encodeToNetwork(int micId, int streamId, long encoder, byte[] inputData, int timestamp);
}
