package JNI.pack;

public class OpusDecoderJNI {
    /**
     * Returns a native decoder handle. Pass it to decode, and release it with destroy.
     */
    public static native long create(int sample_rate, int channels);

    /**
     * Decodes one packet of length bytes into 16-bit PCM in output and returns the number of bytes
     * written. A null packet asks for loss concealment of one frame.
     */
    public static native int decode(long decoder, byte[] packet, int length, byte[] output);

    public static native void destroy(long decoder);
}
