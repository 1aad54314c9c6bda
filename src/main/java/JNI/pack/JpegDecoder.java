package JNI.pack;

/**
 * Native JPEG decoder. decodeJpeg returns the ARGB pixels of the image; the size of the last
 * decoded image is then read with getWidth and getHeight, so callers hold one lock around the
 * three calls.
 */
public class JpegDecoder {

    /**
     * Decodes the first length bytes of data. Returns the pixels as ARGB ints, row by row, or
     * null when the data does not decode.
     */
    public static native int[] decodeJpeg(byte[] data, int length);

    public static native int getWidth();

    public static native int getHeight();
}
