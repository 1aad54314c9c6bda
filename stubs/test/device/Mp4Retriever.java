/*
 * Stand-in for the phone's MediaMetadataRetriever: a file no one described to Robolectric's shadow
 * tells its length from the file (MP4, mp3 or WAV).
 */
package device;

import android.media.MediaMetadataRetriever;

import org.jcodec.containers.mp4.MP4Util;
import org.jcodec.containers.mp4.boxes.MovieBox;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@Implements(MediaMetadataRetriever.class)
public class Mp4Retriever extends ShadowMediaMetadataRetriever {
	private String path;

	@Implementation
	@Override
	protected void setDataSource(String path) {
		this.path = path;
		super.setDataSource(path);
	}

	@Implementation
	@Override
	protected String extractMetadata(int keyCode) {
		String value = super.extractMetadata(keyCode);
		// Only the duration is worked out from the file itself; other keys keep the shadow's
		// answer, whereas Android's retriever reads them all from the file.
		if (value != null || keyCode != MediaMetadataRetriever.METADATA_KEY_DURATION || path == null) return value;
		try {
			return String.valueOf(lengthOf(path));
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/** How long a WAV or mp3 file, or an MP4 (its movie header), plays, in ms. */
	public static int lengthOf(String location) {
		try (InputStream in = location.startsWith("/") ? new FileInputStream(location) : new URL(location).openStream()) {
			byte[] h = new byte[44];
			int n = 0;
			while (n < 44) {
				int r = in.read(h, n, 44 - n);
				if (r < 0) break;
				n += r;
			}
			ByteBuffer b = ByteBuffer.wrap(h).order(ByteOrder.LITTLE_ENDIAN);
			if (n >= 8 && b.getInt(4) == 0x70797466 && location.startsWith("/")) { // an MP4 ("ftyp"): its movie header's duration
				MovieBox movie = MP4Util.parseMovie(new File(location));
				if (movie == null) throw new IllegalArgumentException("no movie header in " + location);
				return (int) (movie.getDuration() * 1000L / movie.getTimescale());
			}
			if (n >= 3 && (h[0] == 'I' && h[1] == 'D' && h[2] == '3' || (h[0] & 0xff) == 0xff && (h[1] & 0xe0) == 0xe0)) return mp3DurationOf(location);
			if (n < 44 || b.getInt(0) != 0x46464952) throw new IllegalArgumentException("not a WAV file: " + location);
			return (int) (b.getInt(40) * 1000L / b.getInt(28));
		} catch (IOException e) {
			throw new IllegalArgumentException("cannot read " + location, e);
		}
	}

	/** An mp3's length: the sum of its frames' (jlayer). */
	private static int mp3DurationOf(String location) throws IOException {
		try (InputStream in = location.startsWith("/") ? new FileInputStream(location) : new URL(location).openStream()) {
			javazoom.jl.decoder.Bitstream frames = new javazoom.jl.decoder.Bitstream(new java.io.BufferedInputStream(in));
			float ms = 0;
			for (javazoom.jl.decoder.Header f; (f = frames.readFrame()) != null; frames.closeFrame()) ms += f.ms_per_frame();
			return Math.round(ms);
		} catch (javazoom.jl.decoder.BitstreamException e) {
			throw new IOException(e);
		}
	}
}
