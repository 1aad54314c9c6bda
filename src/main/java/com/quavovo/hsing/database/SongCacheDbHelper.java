/*
 * Deprecated singleton whose constructor only asks DatabaseManager for the logged-in database and
 * keeps no reference to it; MUSIC_COLUMN_ALL lists the song cache column names.
 */
package com.quavovo.hsing.database;

import android.content.Context;

@Deprecated
public class SongCacheDbHelper {
    private static volatile SongCacheDbHelper instance;

    private static final String [] MUSIC_COLUMN_ALL = new String [] { "song_id",
        "singer", "is_up", "song_name",
        "time_span", "type", "lyric_url",
        "song_time"};
    

    private SongCacheDbHelper(Context context) {
        DatabaseManager.getInstance(context).getLoginedDatabase();
    }

    public static SongCacheDbHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (SongCacheDbHelper.class) {
                if (instance == null) {
                    instance = new SongCacheDbHelper(context);
                }
            }
        }
        return instance;
    }

    /**
     * Clears only the static reference, so the next getInstance builds a new helper from the
     * context it is given.
     */
    public void resetInstance() {
        instance = null;
    }

}
