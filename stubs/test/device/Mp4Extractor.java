/*
 * Stand-in for the phone's MP4 parser behind MediaExtractor: an MP4 file is read with jcodec's
 * demuxer (video in Annex B, SPS/PPS before the first; PCM sound in samples of 1024 frames); other
 * sources keep Robolectric's behaviour.
 */
package device;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import org.jcodec.common.DemuxerTrack;
import org.jcodec.common.DemuxerTrackMeta;
import org.jcodec.common.io.FileChannelWrapper;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.Packet;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaExtractor;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

@Implements(MediaExtractor.class)
public class Mp4Extractor extends ShadowMediaExtractor {
	private static final class Track {
		MediaFormat format;
		final List<byte[]> samples = new ArrayList<>();
		final List<Long> times = new ArrayList<>();
		int next;
		boolean selected;
	}

	private List<Track> tracks;

	@Implementation
	protected void setDataSource(String path) {
		if (!isMp4(path)) {
			super.setDataSource(path);
			return;
		}
		tracks = new ArrayList<>();
		try (FileChannelWrapper ch = NIOUtils.readableChannel(new File(path))) {
			MP4Demuxer demuxer = MP4Demuxer.createMP4Demuxer(ch);
			for (DemuxerTrack t : demuxer.getTracks()) {
				DemuxerTrackMeta meta = t.getMeta();
				Track track = new Track();
				long durationUs = (long) (meta.getTotalDuration() * 1_000_000);
				if (meta.getVideoCodecMeta() != null) {
					track.format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, meta.getVideoCodecMeta().getSize().getWidth(), meta.getVideoCodecMeta().getSize().getHeight());
					byte[] ps = meta.getCodecPrivate() == null ? new byte[0] : NIOUtils.toArray(meta.getCodecPrivate());
					Packet p;
					while ((p = t.nextFrame()) != null) {
						ByteArrayOutputStream unit = new ByteArrayOutputStream();
						// Android's extractor puts the parameter sets into the track format as
						// csd-0 and csd-1 instead, and this format carries neither key.
						if (track.samples.isEmpty()) unit.write(ps);
						ByteBuffer b = p.getData();
						if (b.remaining() > 4 && b.getInt(b.position()) == 1) unit.write(NIOUtils.toArray(b)); // already Annex B (jcodec's H.264 track)
						else while (b.remaining() > 4) { // length-prefixed NAL units to start codes
							int len = b.getInt();
							unit.write(new byte[]{0, 0, 0, 1});
							byte[] nal = new byte[Math.min(len, b.remaining())];
							b.get(nal);
							unit.write(nal);
						}
						track.samples.add(unit.toByteArray());
						track.times.add((long) (p.getPtsD() * 1_000_000));
					}
				} else if (meta.getAudioCodecMeta() != null) {
					int rate = meta.getAudioCodecMeta().getSampleRate(), channels = meta.getAudioCodecMeta().getChannelCount();
					// Android's extractor reports such a track under its coded MIME type, such as
					// AAC, with compressed frames as samples; this one calls it raw audio and
					// passes the packet bytes on unchanged.
					track.format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, rate, channels);
					ByteArrayOutputStream pcm = new ByteArrayOutputStream();
					Packet p;
					while ((p = t.nextFrame()) != null) pcm.write(NIOUtils.toArray(p.getData()));
					byte[] all = pcm.toByteArray();
					int frameBytes = 2 * channels, chunk = 1024 * frameBytes;
					for (int off = 0; off < all.length; off += chunk) {
						track.samples.add(java.util.Arrays.copyOfRange(all, off, Math.min(all.length, off + chunk)));
						track.times.add(off / frameBytes * 1_000_000L / rate);
					}
				} else continue;
				track.format.setLong(MediaFormat.KEY_DURATION, durationUs);
				tracks.add(track);
			}
		} catch (IOException e) {
			// Android's setDataSource reports an unreadable file with a checked IOException; here
			// it becomes an unchecked IllegalArgumentException, so callers catching only
			// IOException miss it.
			throw new IllegalArgumentException("cannot read " + path, e);
		}
	}

	static boolean isMp4(String path) {
		try (DataInputStream in = new DataInputStream(new FileInputStream(path))) {
			in.readInt();
			return in.readInt() == 0x66747970; // "ftyp"
		} catch (IOException e) {
			return false;
		}
	}

	/** The selected track whose next sample comes first, or null at the end. */
	private Track current() {
		Track best = null;
		for (Track t : tracks) {
			if (t.selected && t.next < t.samples.size() && (best == null || t.times.get(t.next) < best.times.get(best.next))) best = t;
		}
		return best;
	}

	@Implementation
	protected int getTrackCount() {
		return tracks == null ? super.getTrackCount() : tracks.size();
	}

	@Implementation
	protected MediaFormat getTrackFormat(int index) {
		return tracks == null ? super.getTrackFormat(index) : tracks.get(index).format;
	}

	@Implementation
	protected void selectTrack(int index) {
		if (tracks == null) super.selectTrack(index);
		else tracks.get(index).selected = true;
	}

	@Implementation
	protected void unselectTrack(int index) {
		if (tracks == null) super.unselectTrack(index);
		else tracks.get(index).selected = false;
	}

	@Implementation
	protected int readSampleData(ByteBuffer buffer, int offset) {
		if (tracks == null) return super.readSampleData(buffer, offset);
		Track t = current();
		if (t == null) return -1;
		byte[] s = t.samples.get(t.next);
		buffer.clear();
		buffer.position(offset);
		buffer.put(s);
		buffer.position(offset);
		buffer.limit(offset + s.length);
		return s.length;
	}

	@Implementation
	protected long getSampleTime() {
		if (tracks == null) return 0;
		Track t = current();
		return t == null ? -1 : t.times.get(t.next);
	}

	@Implementation
	protected boolean advance() {
		if (tracks == null) return super.advance();
		Track t = current();
		if (t == null) return false;
		t.next++;
		return current() != null;
	}
}
