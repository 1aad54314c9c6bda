package com.syderia;

/**
 * Frame helpers of the watermark writer: unpadding a decoded YUV 4:2:0 frame and blending the
 * watermark into an ARGB frame.
 */
public class WaterMarkJni {

    /**
     * Copies the visible width x height part of a frame laid out with rows of stride bytes and
     * sliceHeight rows per plane into dst, packed without padding. Planar frames (I420, YV12) have
     * two chroma planes of (stride/2) x (sliceHeight/2); semi-planar ones (NV12, NV21) one
     * interleaved plane of stride x (sliceHeight/2). dst needs width*height*3/2 bytes.
     */
    public static void clipYUV(byte[] src, int stride, int sliceHeight, byte[] dst, int width, int height,
                               boolean semiPlanar) {
        int dstPos = copyPlane(src, 0, stride, dst, 0, width, height);
        int srcPos = stride * sliceHeight;
        if (semiPlanar) {
            copyPlane(src, srcPos, stride, dst, dstPos, width, height / 2);
        } else {
            dstPos = copyPlane(src, srcPos, stride / 2, dst, dstPos, width / 2, height / 2);
            srcPos += (stride / 2) * (sliceHeight / 2);
            copyPlane(src, srcPos, stride / 2, dst, dstPos, width / 2, height / 2);
        }
    }

    /**
     * Returns the position in dst after the copied rows.
     */
    private static int copyPlane(byte[] src, int srcPos, int srcStride, byte[] dst, int dstPos, int width,
                                 int rows) {
        for (int row = 0; row < rows; row++) {
            System.arraycopy(src, srcPos + row * srcStride, dst, dstPos, width);
            dstPos += width;
        }
        return dstPos;
    }

    /**
     * Draws the ARGB image argb1 (w1 x h1) over the ARGB frame argb2 (w2 x h2) at its top left
     * corner, mixing by the alpha of argb1. The part outside the frame is left out; the frame
     * stays opaque.
     */
    public static void mergeARGB1toARGB2(int[] argb1, int w1, int h1, int[] argb2, int w2, int h2) {
        int w = Math.min(w1, w2);
        int h = Math.min(h1, h2);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int src = argb1[y * w1 + x];
                int a = src >>> 24;
                if (a == 0) {
                    continue;
                }
                int i = y * w2 + x;
                int dst = argb2[i];
                int r = blend((src >> 16) & 0xff, (dst >> 16) & 0xff, a);
                int g = blend((src >> 8) & 0xff, (dst >> 8) & 0xff, a);
                int b = blend(src & 0xff, dst & 0xff, a);
                argb2[i] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
    }

    private static int blend(int src, int dst, int alpha) {
        return (src * alpha + dst * (255 - alpha)) / 255;
    }
}
