/*
 * Stand-in for the phone's hardware codecs behind MediaCodec: an H.264 encoder and decoder over
 * jcodec (I420 pictures, Annex B units with SPS/PPS in front of key frames); the AAC encoder passes
 * PCM through, as Robolectric's default codec does, and the raw audio decoder gives its PCM as is.
 */
package device;

import android.media.MediaFormat;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.robolectric.shadows.ShadowMediaCodec;

import java.nio.ByteBuffer;

public final class HardwareCodecs {
	private HardwareCodecs() {}

	public static void install() {
		android.media.MediaFormat avc = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1088);
		org.robolectric.shadows.ShadowMediaCodecList.addCodec(org.robolectric.shadows.MediaCodecInfoBuilder.newBuilder()
				.setName("hsing.h264.encoder").setIsEncoder(true).setIsHardwareAccelerated(true)
				.setCapabilities(org.robolectric.shadows.MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
						.setMediaFormat(avc).setIsEncoder(true)
						.setColorFormats(new int[]{android.media.MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar}).build())
				.build());
		ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC,
				new ShadowMediaCodec.CodecConfig(1920 * 1088 * 3 / 2, 1920 * 1088 * 3 / 2, new AvcEncoder()));
		ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC,
				new ShadowMediaCodec.CodecConfig(1920 * 1088 * 3 / 2, 1920 * 1088 * 3 / 2, new AvcDecoder()));
		ShadowMediaCodec.CodecConfig pcm = new ShadowMediaCodec.CodecConfig(16384, 16384, new ShadowMediaCodec.CodecConfig.Codec() { @Override public void process(ByteBuffer in, ByteBuffer out) { out.put(in); } });
		ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, pcm);
		ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_RAW, pcm);
	}

	/** One per MediaCodec: the picture size and key frame interval come with configure. */
	static final class AvcEncoder implements ShadowMediaCodec.CodecConfig.Codec {
		private int width, height, keyInterval = 75;
		private H264Encoder encoder;

		@Override
		public void onConfigured(MediaFormat format, android.view.Surface surface, android.media.MediaCrypto crypto, int flags) {
			width = format.getInteger(MediaFormat.KEY_WIDTH);
			height = format.getInteger(MediaFormat.KEY_HEIGHT);
			if (format.containsKey(MediaFormat.KEY_FRAME_RATE) && format.containsKey(MediaFormat.KEY_I_FRAME_INTERVAL)) {
				keyInterval = Math.max(1, format.getInteger(MediaFormat.KEY_FRAME_RATE) * format.getInteger(MediaFormat.KEY_I_FRAME_INTERVAL));
			}
			encoder = H264Encoder.createH264Encoder();
			encoder.setKeyInterval(keyInterval);
		}

		@Override
		public void process(ByteBuffer in, ByteBuffer out) {
			int size = width * height * 3 / 2;
			if (encoder == null || in.remaining() < size) return; // the end of stream carries no picture
			Picture pic = Picture.create(width, height, ColorSpace.YUV420J);
			byte[][] planes = pic.getData();
			for (byte[] plane : planes) {
				for (int i = 0; i < plane.length; i++) plane[i] = (byte) ((in.get() & 0xFF) - 128);
			}
			ByteBuffer buf = ByteBuffer.allocate(Math.max(size, 64 * 1024));
			// Each encoded frame goes out as jcodec writes it, with no separate codec-config
			// buffer, whereas a device's AVC encoder first gives SPS and PPS alone, flagged
			// BUFFER_FLAG_CODEC_CONFIG.
			ByteBuffer data = encoder.encodeFrame(pic, buf).getData();
			out.put(data);
		}
	}

	static final class AvcDecoder implements ShadowMediaCodec.CodecConfig.Codec {
		private final org.jcodec.codecs.h264.H264Decoder decoder = new org.jcodec.codecs.h264.H264Decoder();

		@Override
		public void process(ByteBuffer in, ByteBuffer out) {
			if (!in.hasRemaining()) return;
			ByteBuffer unit = ByteBuffer.allocate(in.remaining());
			unit.put(in).flip();
			Picture pic;
			try {
				pic = decoder.decodeFrame(unit, Picture.create(1920, 1088, ColorSpace.YUV420J).getData());
			} catch (RuntimeException e) {
				return; // no picture in this unit
			}
			if (pic == null) return;
			int w = pic.getCroppedWidth(), h = pic.getCroppedHeight();
			for (int p = 0; p < 3; p++) {
				int pw = p == 0 ? w : w / 2, ph = p == 0 ? h : h / 2, stride = pic.getPlaneWidth(p);
				byte[] plane = pic.getPlaneData(p);
				// Rows are packed at the cropped size, Y then U then V; a device decoder may use
				// another colour format and pad rows to the stride and slice height its output
				// format reports.
				for (int y = 0; y < ph; y++) for (int x = 0; x < pw; x++) out.put((byte) (plane[y * stride + x] + 128));
			}
		}
	}
}
