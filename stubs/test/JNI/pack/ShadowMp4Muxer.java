// Stands in for the native MP4 writer (JNI.pack.Mp4Muxer), handing on to jcodec's MP4 muxer: one
// H.264 track (Annex B units; each later unit's time value is its duration in ms) and one audio
// track, stored as the 44.1 kHz stereo PCM the codec stand-in passes through ("sowt"). On close,
// the device's media retriever learns the file's length and first picture.
package JNI.pack;

import org.jcodec.common.AudioFormat;
import org.jcodec.common.Codec;
import org.jcodec.common.MuxerTrack;
import org.jcodec.common.VideoCodecMeta;
import org.jcodec.common.io.FileChannelWrapper;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Packet;
import org.jcodec.common.model.Size;
import org.jcodec.containers.mp4.muxer.MP4Muxer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

@Implements(value = Mp4Muxer.class, isInAndroidSdk = false)
public class ShadowMp4Muxer {
	private static FileChannelWrapper channel;
	private static MP4Muxer muxer;
	private static MuxerTrack video, audio;
	private static byte[] parameterSets;
	private static long videoTime, videoFrames, audioSamples;
	private static String path;
	private static byte[] firstUnit;

	@Implementation
	protected static void __staticInitializer__() {
		// skips System.loadLibrary
	}

	@Implementation
	protected static synchronized void createMp4File(String path) {
		closeMp4File();
		try {
			ShadowMp4Muxer.path = path;
			firstUnit = null;
			channel = NIOUtils.writableChannel(new File(path));
			muxer = MP4Muxer.createMP4MuxerToChannel(channel);
			videoTime = videoFrames = audioSamples = 0;
		} catch (IOException e) {
			throw new IllegalStateException("cannot write " + path, e);
		}
	}

	@Implementation
	protected static synchronized void mp4AddAACTrack(int sampleDuration, byte[] config, int length) {
		if (muxer != null && audio == null) audio = muxer.addPCMAudioTrack(AudioFormat.STEREO_44K_S16_LE);
	}

	@Implementation
	protected static synchronized void mp4AddH264Track(byte[] spsPps, int length, int width, int height, float frameRate) {
		if (muxer == null || video != null) return;
		video = muxer.addVideoTrack(Codec.H264, VideoCodecMeta.createSimpleVideoCodecMeta(new Size(width, height), ColorSpace.YUV420));
		parameterSets = java.util.Arrays.copyOf(spsPps, length);
		// (the app's encoders run at 15 fps; Mp4Recorder's frameRate can be far off, from a length in seconds)
		if (hasSlice(parameterSets)) mp4WriteH264Data(new byte[0], 0, frameRate >= 1 && frameRate <= 120 ? Math.round(1000 / frameRate) : 66);
	}

	@Implementation
	protected static synchronized void mp4WriteAACData(byte[] data, int length, int pts) {
		if (audio == null || length <= 0) return;
		try {
			audio.addFrame(Packet.createPacket(ByteBuffer.wrap(java.util.Arrays.copyOf(data, length)), audioSamples, 44100, length / 4, 0, Packet.FrameType.KEY, null));
			audioSamples += length / 4;
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	@Implementation
	protected static synchronized void mp4WriteH264Data(byte[] data, int length, long pts) {
		if (video == null) return;
		byte[] unit = java.util.Arrays.copyOf(data, length);
		if (parameterSets != null) {
			byte[] joined = new byte[parameterSets.length + length];
			System.arraycopy(parameterSets, 0, joined, 0, parameterSets.length);
			System.arraycopy(data, 0, joined, parameterSets.length, length);
			unit = joined;
			parameterSets = null;
		}
		long duration = Math.max(1, pts);
		if (firstUnit == null) firstUnit = unit.clone();
		try {
			video.addFrame(Packet.createPacket(ByteBuffer.wrap(unit), videoTime, 1000, duration, videoFrames++, Packet.FrameType.UNKNOWN, null));
			videoTime += duration;
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	@Implementation
	protected static synchronized void closeMp4File() {
		if (muxer == null) return;
		try {
			muxer.finish();
			channel.close();
			long ms = Math.max(videoTime, audioSamples * 1000 / 44100);
			org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(path, android.media.MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(ms));
			android.graphics.Bitmap first = firstUnit == null ? null : picture(firstUnit);
			if (first != null) org.robolectric.shadows.ShadowMediaMetadataRetriever.addFrame(path, 0, first);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		} finally {
			muxer = null;
			channel = null;
			video = audio = null;
			parameterSets = null;
		}
	}

	/** The picture of an Annex-B access unit (with its parameter sets) as a bitmap, or null. */
	private static android.graphics.Bitmap picture(byte[] unit) {
		org.jcodec.common.model.Picture pic;
		try {
			pic = new org.jcodec.codecs.h264.H264Decoder().decodeFrame(ByteBuffer.wrap(unit), org.jcodec.common.model.Picture.create(1920, 1088, ColorSpace.YUV420J).getData());
		} catch (RuntimeException e) {
			return null;
		}
		if (pic == null) return null;
		int w = pic.getCroppedWidth(), h = pic.getCroppedHeight();
		int[] argb = new int[w * h];
		byte[] yp = pic.getPlaneData(0), up = pic.getPlaneData(1), vp = pic.getPlaneData(2);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int c = yp[y * pic.getPlaneWidth(0) + x] + 128 - 16, k = (y / 2) * pic.getPlaneWidth(1) + x / 2;
				int d = up[k], e = vp[k];
				int r = clamp((298 * c + 409 * e + 128) >> 8), g = clamp((298 * c - 100 * d - 208 * e + 128) >> 8), b = clamp((298 * c + 516 * d + 128) >> 8);
				argb[y * w + x] = 0xFF000000 | (r << 16) | (g << 8) | b;
			}
		}
		return android.graphics.Bitmap.createBitmap(argb, w, h, android.graphics.Bitmap.Config.ARGB_8888);
	}

	private static int clamp(int v) {
		return v < 0 ? 0 : v > 255 ? 255 : v;
	}

	/** Whether Annex-B data holds a picture slice (NAL type 1 or 5), not only parameter sets. */
	private static boolean hasSlice(byte[] b) {
		for (int i = 0; i + 3 < b.length; i++) {
			if (b[i] == 0 && b[i + 1] == 0 && b[i + 2] == 1) {
				int type = b[i + 3] & 0x1F;
				if (type == 1 || type == 5) return true;
			}
		}
		return false;
	}
}
