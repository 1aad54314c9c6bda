// Stands in for the native MP4 writer (JNI.pack.Mp4Muxer) under Robolectric, handing on to jcodec's
// MP4 muxer (org.jcodec:jcodec): one file at a time with one H.264 track and one audio track.
// H.264 access units come in Annex B; the SPS/PPS given to mp4AddH264Track go in front of the next
// unit (jcodec moves them into the track's avcC), and a slice that came with them is the first
// sample. The time value of each later unit is the sample's duration in ms (Mp4Recorder hands the
// gap to the previous frame). The audio track holds what the AAC encoder gave: Robolectric's
// MediaCodec (the phone's codec stand-in) passes PCM through unchanged, so the muxer stores it as
// what it is, a 44.1 kHz stereo 16-bit PCM track ("sowt"), whose samples play as they are.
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

	@Implementation
	protected static void __staticInitializer__() {
		// skips System.loadLibrary
	}

	@Implementation
	protected static synchronized void createMp4File(String path) {
		closeMp4File();
		try {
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
		if (hasSlice(parameterSets)) mp4WriteH264Data(new byte[0], 0, frameRate > 0 ? Math.round(1000 / frameRate) : 66);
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
		} catch (IOException e) {
			throw new IllegalStateException(e);
		} finally {
			muxer = null;
			channel = null;
			video = audio = null;
			parameterSets = null;
		}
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
