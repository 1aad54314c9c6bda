/*
 * Java entry to a native image-format conversion library loaded at class init. The public wrappers
 * forward to private natives for ARGB to I420, NV21 to planar YUV 420, NV21 swapping, and I420 to
 * NV12 or NV21. The natives that take int[] pixels are public and called directly. Each call reads
 * src and writes dst for the given width and height, and returns the native result code.
 */
package JNI.pack;

public class yuv {
    static {
        System.loadLibrary("yuv");
    }

    /**
     * The header flag is passed as the native argument named agbr. An I420 output (full Y plane,
     * then quarter-size U and V planes) takes width*height*3/2 bytes; for example, 640x480 needs
     * 460800.
     */
    public static int argbToI420(byte[] src, byte[] dst, int width, int height, boolean header) {
        return argbtoi420(src, dst, width, height, header);
    }

    /**
     * The header flag is passed as the native swap argument. NV21 input and planar YUV 420 output
     * are both width*height*3/2 bytes.
     */
    public static int nv21ToYuv420p(byte[] src, byte[] dst, int width, int height, boolean header) {
        return nv21toyuv420p(src, dst, width, height, header);
    }

    /**
     * src and dst keep the same NV21 size of width*height*3/2 bytes.
     */
    public static int swapNv21(byte[] src, byte[] dst, int width, int height) {
        return swapnv21(src, dst, width, height);
    }

    /**
     * NV12 stores the Y plane and then interleaved U,V pairs, in the same width*height*3/2 bytes
     * as I420.
     */
    public static int i420ToNv12(byte[] src, byte[] dst, int width, int height) {
        return i420tonv12(src, dst, width, height);
    }

    /**
     * NV21 is like NV12 but with chroma interleaved as V,U pairs.
     */
    public static int i420ToNv21(byte[] src, byte[] dst, int width, int height) {
        return i420tonv21(src, dst, width, height);
    }

    private native static int abgrtoi420(byte[] abgr, byte[] i420, int w, int h);

    private native static int argbtoi420(byte[] argb, byte[] i420, int w, int h, boolean agbr);

    private native static int argbtonv21(byte[] argb, byte[] nv21, int w, int h);

    private native static int argbtonv12(byte[] argb, byte[] nv12, int w, int h);

    private native static int bgratoi420(byte[] bgra, byte[] i420, int w, int h);

    private native static int i420tobgra(byte[] i420, byte[] bgra, int w, int h);

    private native static int i420torgba(byte[] i420, byte[] rgba, int w, int h);

    private native static int rgbatoi420(byte[] rgba, byte[] i420, int w, int h);

    private native static int i420tonv21(byte[] i420, byte[] nv21, int w, int h);

    private native static int i420tonv12(byte[] i420, byte[] nv12, int w, int h);

    private native static int nv21toyuv420p(byte[] nv21, byte[] dst_yuv420p, int width, int height, boolean swap);

    /**
     * These int[] variants take or give one packed ARGB int per pixel, so that array holds
     * width*height entries.
     */
    public native static int intargbtoi420(int[] argb, byte[] i420, int w, int h);

    public native static int intargbtonv12(int[] argb, byte[] i420, int w, int h);

    public native static int intargbtonv21(int[] argb, byte[] i420, int w, int h);

    public native static int nv21toargbint(byte[] src, int[] dist, int w, int h);

    public native static int nv12toargbint(byte[] src, int[] dist, int w, int h);

    public native static int i420toargbint(byte[] src, int[] dist, int w, int h);

    public native static int yv12toargbint(byte[] src, int[] dist, int w, int h);

    public native static int intargbtoyv12(int[] src, byte[] dist, int w, int h);

    private native static int nv21toargb(byte[] nv21, byte[] argb, int w, int h);

    private native static int nv12toargb(byte[] nv12, byte[] argb, int w, int h);

    private native static int i420toargb(byte[] i420, byte[] argb, int w, int h);

    private native static int i420toabgr(byte[] i420, byte[] argb, int w, int h);

    private native static int swapnv21(byte[] src, byte[] dst, int w, int h);

    private native static int frontCombine(byte[] src_y, byte[] src_vu, int w, int h, byte[] dst_y, byte[] dst_vu, int new_w, int new_h);

    private native static int backCombine(byte[] src_y, byte[] src_vu, int w, int h, byte[] dst_y, byte[] dst_vu, int new_w, int new_h);

    private native static int i420torgb24(byte[] src_i420, byte[] dst_rgb24, int w, int h);
}
