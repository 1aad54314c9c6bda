// Stands in for the native H.264 decoder (JNI.pack.H264Decoder), handing on to jcodec: each fed
// access unit is decoded and its picture queued as I420 until decodeFrameToDirectBuffer takes it.
package JNI.pack;

import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;

@Implements(value = H264Decoder.class, isInAndroidSdk = false)
public class ShadowH264Decoder {
	private org.jcodec.codecs.h264.H264Decoder decoder;
	private final ArrayDeque<Object[]> frames = new ArrayDeque<>();
	/** The decoder's picture memory, reused: each picture is copied out as it comes. */
	private byte[][] planes;

	@Implementation
	protected void init(int colorFormat) {
		decoder = new org.jcodec.codecs.h264.H264Decoder();
	}

	@Implementation
	protected int feedH264Data(ByteBuffer data, int length, long pts) {
		ByteBuffer unit = ByteBuffer.allocate(length);
		ByteBuffer src = data.duplicate();
		src.position(0).limit(length);
		unit.put(src).flip();
		Picture pic;
		try {
			if (planes == null) planes = Picture.create(4096, 4096, ColorSpace.YUV420J).getData();
			pic = decoder.decodeFrame(unit, planes);
		} catch (RuntimeException e) {
			return -1;
		}
		if (pic == null) return 0;
		int w = pic.getCroppedWidth(), h = pic.getCroppedHeight();
		byte[] i420 = new byte[w * h * 3 / 2];
		int o = 0;
		for (int p = 0; p < 3; p++) {
			int pw = p == 0 ? w : w / 2, ph = p == 0 ? h : h / 2, stride = pic.getPlaneWidth(p);
			byte[] plane = pic.getPlaneData(p);
			for (int y = 0; y < ph; y++) for (int x = 0; x < pw; x++) i420[o++] = (byte) (plane[y * stride + x] + 128);
		}
		frames.add(new Object[]{i420, pts});
		return length;
	}

	@Implementation
	protected long decodeFrameToDirectBuffer(ByteBuffer out) {
		Object[] f = frames.poll();
		if (f == null) return -1;
		byte[] i420 = (byte[]) f[0];
		out.clear();
		out.put(i420, 0, Math.min(i420.length, out.remaining()));
		out.flip();
		return (Long) f[1];
	}
}
