/*
 * Callbacks for song changes and for playback position against duration.
 */
package com.quavovo.hsing.event;

import com.quavovo.hsing.model.Song;

public interface SongListener {

	void onSongChanged(Song song, boolean flag);

	void onSongProgress(int position, int duration);
}
