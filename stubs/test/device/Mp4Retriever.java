/*
 * Stand-in for the phone's media framework behind MediaMetadataRetriever, over Robolectric's
 * shadow: a file that is an MP4 and that no one described to the shadow (a downloaded work, say)
 * tells its length from its movie header, as the device reads it from the file. What was added to
 * the shadow (the MP4 writer's files) keeps its values.
 */
package device;

import android.media.MediaMetadataRetriever;

import org.jcodec.containers.mp4.MP4Util;
import org.jcodec.containers.mp4.boxes.MovieBox;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.IOException;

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
		if (value != null || keyCode != MediaMetadataRetriever.METADATA_KEY_DURATION || path == null || !Mp4Extractor.isMp4(path)) return value;
		try {
			MovieBox movie = MP4Util.parseMovie(new File(path));
			return movie == null ? null : String.valueOf(movie.getDuration() * 1000L / movie.getTimescale());
		} catch (IOException e) {
			return null;
		}
	}
}
