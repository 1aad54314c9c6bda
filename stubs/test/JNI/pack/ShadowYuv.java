// Stands in for the native colour-conversion library libyuv (JNI.pack.yuv): BT.601 conversions
// between RGB and I420, YV12, NV12 and NV21, in Java. Returns 0, as the library does on success.
package JNI.pack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = yuv.class, isInAndroidSdk = false)
public class ShadowYuv {
	private static final int I420 = 0, YV12 = 1, NV12 = 2, NV21 = 3;

	@Implementation
	protected static void __staticInitializer__() {
		// skips System.loadLibrary("yuv")
	}

	/** agbr true: bytes R, G, B, A per pixel (libyuv's ABGR); false: B, G, R, A (its ARGB). */
	@Implementation
	protected static int argbtoi420(byte[] argb, byte[] i420, int w, int h, boolean agbr) {
		int[] px = new int[w * h];
		for (int i = 0; i < px.length; i++) {
			int a = argb[i * 4] & 0xFF, b = argb[i * 4 + 1] & 0xFF, c = argb[i * 4 + 2] & 0xFF;
			px[i] = agbr ? (a << 16) | (b << 8) | c : (c << 16) | (b << 8) | a;
		}
		return fromArgb(px, i420, w, h, I420);
	}

	@Implementation
	protected static int nv21toyuv420p(byte[] nv21, byte[] dst, int w, int h, boolean swap) {
		return convert(nv21, swap ? NV12 : NV21, dst, I420, w, h);
	}

	@Implementation
	protected static int swapnv21(byte[] src, byte[] dst, int w, int h) {
		return convert(src, NV21, dst, NV12, w, h);
	}

	@Implementation
	protected static int i420tonv12(byte[] src, byte[] dst, int w, int h) {
		return convert(src, I420, dst, NV12, w, h);
	}

	@Implementation
	protected static int i420tonv21(byte[] src, byte[] dst, int w, int h) {
		return convert(src, I420, dst, NV21, w, h);
	}

	@Implementation protected static int intargbtoi420(int[] argb, byte[] out, int w, int h) { return fromArgb(argb, out, w, h, I420); }
	@Implementation protected static int intargbtonv12(int[] argb, byte[] out, int w, int h) { return fromArgb(argb, out, w, h, NV12); }
	@Implementation protected static int intargbtonv21(int[] argb, byte[] out, int w, int h) { return fromArgb(argb, out, w, h, NV21); }
	@Implementation protected static int intargbtoyv12(int[] argb, byte[] out, int w, int h) { return fromArgb(argb, out, w, h, YV12); }
	@Implementation protected static int nv21toargbint(byte[] src, int[] out, int w, int h) { return toArgb(src, NV21, out, w, h); }
	@Implementation protected static int nv12toargbint(byte[] src, int[] out, int w, int h) { return toArgb(src, NV12, out, w, h); }
	@Implementation protected static int i420toargbint(byte[] src, int[] out, int w, int h) { return toArgb(src, I420, out, w, h); }
	@Implementation protected static int yv12toargbint(byte[] src, int[] out, int w, int h) { return toArgb(src, YV12, out, w, h); }

	/** Offset of the U (which 0) or V (1) sample of chroma block k in a layout. */
	private static int chroma(int layout, int which, int k, int w, int h) {
		// Chroma planes here are taken as (w/2) by (h/2) with a quarter size of w*h/4, so with an
		// odd width or height the last chroma column or row is dropped and the V and interleaved
		// offsets differ from libyuv's, which rounds the half sizes up to (w + 1) / 2 and (h + 1)
		// / 2.
		int n = w * h, q = n / 4;
		switch (layout) {
			case I420: return n + which * q + k;
			case YV12: return n + (1 - which) * q + k;
			case NV12: return n + 2 * k + which;
			default: return n + 2 * k + (1 - which);
		}
	}

	private static int convert(byte[] src, int from, byte[] dst, int to, int w, int h) {
		System.arraycopy(src, 0, dst, 0, w * h);
		for (int k = 0; k < w * h / 4; k++) {
			dst[chroma(to, 0, k, w, h)] = src[chroma(from, 0, k, w, h)];
			dst[chroma(to, 1, k, w, h)] = src[chroma(from, 1, k, w, h)];
		}
		return 0;
	}

	/**
	 * libyuv takes a negative height as a vertical flip of the image, but this stub has no such
	 * case: a negative h here writes nothing and still returns 0.
	 */
	private static int fromArgb(int[] px, byte[] out, int w, int h, int layout) {
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int p = px[y * w + x], r = (p >> 16) & 0xFF, g = (p >> 8) & 0xFF, b = p & 0xFF;
				out[y * w + x] = (byte) clamp(((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
			}
		}
		for (int y = 0; y < h / 2; y++) {
			for (int x = 0; x < w / 2; x++) {
				int r = 0, g = 0, b = 0;
				for (int d = 0; d < 4; d++) {
					int p = px[(2 * y + d / 2) * w + 2 * x + d % 2];
					r += (p >> 16) & 0xFF; g += (p >> 8) & 0xFF; b += p & 0xFF;
				}
				r /= 4; g /= 4; b /= 4;
				int k = y * (w / 2) + x;
				out[chroma(layout, 0, k, w, h)] = (byte) clamp(((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
				out[chroma(layout, 1, k, w, h)] = (byte) clamp(((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
			}
		}
		return 0;
	}

	private static int toArgb(byte[] src, int layout, int[] out, int w, int h) {
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int k = (y / 2) * (w / 2) + x / 2;
				int c = (src[y * w + x] & 0xFF) - 16, d = (src[chroma(layout, 0, k, w, h)] & 0xFF) - 128, e = (src[chroma(layout, 1, k, w, h)] & 0xFF) - 128;
				int r = clamp((298 * c + 409 * e + 128) >> 8), g = clamp((298 * c - 100 * d - 208 * e + 128) >> 8), b = clamp((298 * c + 516 * d + 128) >> 8);
				out[y * w + x] = 0xFF000000 | (r << 16) | (g << 8) | b;
			}
		}
		return 0;
	}

	private static int clamp(int v) {
		return v < 0 ? 0 : v > 255 ? 255 : v;
	}
}
