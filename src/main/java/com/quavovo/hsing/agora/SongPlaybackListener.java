/*
 * Declares three callbacks: one for a ready Song, one for a position, and one for the end.
 */
package com.quavovo.hsing.agora;

import com.quavovo.hsing.model.Song;

/**
 * 歌曲播放回调接口
 */

public interface SongPlaybackListener {
    void onSongReady(Song song);

    void onProgress(int position);

    void onSongEnd();
}
