/*
 * Persists MySong records in the "my_song" table of the database that DatabaseManager supplies,
 * with time_span used as the row key for lookups, updates and deletes. A lazily created singleton
 * holds one SQLiteDatabase handle, and toContentValues and cursorToSong translate between song
 * fields and columns. saveSong looks up the row by time_span and then updates it or inserts a new
 * one. queryByTimeSpan and getAllSongs read rows and close their cursor in a finally block.
 */
package com.quavovo.hsing.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.quavovo.hsing.model.MySong;

import java.util.ArrayList;

public class MySongStore {

    private static final String[] tb_mySong_defaultColumns = new String[] {
            "song_id", "singer", "is_up", "song_name", "time_span", "type", "lyric_url", "song_time"};

    /**
     * Volatile so that a thread skipping the lock in getInstance sees a fully constructed store.
     */
    private static volatile MySongStore instance;
    private SQLiteDatabase database;

    private MySongStore(Context context) {
        // The handle is fetched once here, so the store keeps using it until resetInstance lets a
        // later getInstance build a new store.
        database = DatabaseManager.getInstance(context).getSdLoginedDatabase();
    }

    /**
     * Maps every persisted field, including time_span, so insertSong writes the key while
     * updateSong strips it out.
     */
    private ContentValues toContentValues(MySong s) {
        ContentValues cv = new ContentValues();
        cv.put("song_id", s.getSongID());
        cv.put("song_name", s.SongName);
        cv.put("singer", s.Singer);
        cv.put("is_up", s.isUpLoad);
        cv.put("time_span", s.timeSpan);
        cv.put("song_time", s.songTime);
        cv.put("type", s.type);
        cv.put("lyric_url", s.LyricUrl);
        cv.put("upload_id", s.UploadId);
        cv.put("song_desc", s.desc);
        cv.put("headset", s.headset);
        cv.put("volume", s.volume);
        cv.put("mode", s.mode);
        cv.put("chorus_id", s.chorusId);
        cv.put("upload_progress", s.uploadProgress);
        cv.put("mv_offset", s.mvOffset);
        cv.put("record_type", s.recordType);
        return cv;
    }

    /**
     * Double-checked locking: the outer check avoids locking once the store exists, and the inner
     * check stops two racing threads from both constructing one.
     */
    public static MySongStore getInstance(Context context) {
        if(instance == null) {
            synchronized (MySongStore.class) {
                if(instance == null) {
                    instance = new MySongStore(context);
                }
            }
        }
        return instance;
    }

    /**
     * Only clears the static reference; callers already holding the old store keep its database
     * handle.
     */
    public void resetInstance() {
        instance = null;
    }

    /**
     * Returns the number of rows changed, which is 0 for a null song or when no row has this
     * time_span.
     */
    public int updateSong(MySong s) {
        if(s == null) return 0;
        ContentValues cv = toContentValues(s);
        // time_span is the row key, so it is only used in the where clause
        cv.remove("time_span");
        return database.update("my_song", cv, "time_span=?", new String[] {String.valueOf(s.timeSpan)});
    }

    /**
     * Changes only is_up, leaving all other columns of the matching row untouched.
     */
    public int updateUploadState(MySong s) {
        if(s == null) return 0;
        ContentValues cv = new ContentValues();
        cv.put("is_up", s.isUpLoad);
        return database.update("my_song", cv, "time_span=?", new String[] {String.valueOf(s.timeSpan)});
    }

    /**
     * For a timeSpan of 1000 with no stored row, the lookup returns null, the update matches 0
     * rows, and the song is inserted; with a stored row, it is updated in place.
     */
    public void saveSong(MySong song) {
        if (song == null)
            return;

        MySong ms = queryByTimeSpan(song.timeSpan);
        if(ms != null) updateSong(song);
        else if(updateSong(song) == 0) insertSong(song);
    }

    public MySong queryByTimeSpan( long timeSpan ) {
        Cursor cursor = null;
        try {
            StringBuffer sb = new StringBuffer();
            sb.append("select * from ").append("my_song").append(" where ").append("time_span").append(" =?");
            cursor = database.rawQuery(sb.toString(), new String[] {String.valueOf(timeSpan)});

            // A zero count falls through to the null return below.
            int count = cursor!=null?cursor.getCount():0;

            if( count > 0 ) {
                // Only the first matching row is read, even if several rows share this time_span.
                cursor.moveToNext();
                // Passing false skips upload_id, so songs returned here always have UploadId 0.
                MySong song = cursorToSong(cursor, false);
                cursor.close();
                return song;
            }
            if( cursor!=null && !cursor.isClosed() ) {
                cursor.close();
            }
        } catch (Exception e) {
            if( cursor!=null && !cursor.isClosed() ) {
                cursor.close();
            }
        } finally {
            if( cursor!=null && !cursor.isClosed() ) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * isSongList decides whether upload_id is read; a closed cursor yields null instead of a song.
     */
    private MySong cursorToSong( Cursor cursor, boolean isSongList ) {
        if( cursor.isClosed() ) return null;
        int songId = cursor.getInt(cursor.getColumnIndex("song_id"));
        int uploadId = isSongList ? cursor.getInt(cursor.getColumnIndex("upload_id")) : 0;
        String songName= cursor.getString(cursor.getColumnIndex("song_name"));
        int isupload = cursor.getInt(cursor.getColumnIndex("is_up"));
        String singerName = cursor.getString(cursor.getColumnIndex("singer"));
        int type = cursor.getInt(cursor.getColumnIndex("type"));
        long timeSpan= cursor.getLong(cursor.getColumnIndex("time_span"));
        long songTime= cursor.getLong(cursor.getColumnIndex("song_time"));
        String lryicUrl = cursor.getString(cursor.getColumnIndex("lyric_url"));
        String desc= cursor.getString(cursor.getColumnIndex("song_desc"));
        int headset= cursor.getInt(cursor.getColumnIndex("headset"));
        int volume= cursor.getInt(cursor.getColumnIndex("volume"));
        int mode= cursor.getInt(cursor.getColumnIndex("mode"));
        int chorusId = cursor.getInt(cursor.getColumnIndex("chorus_id"));
        MySong song = new MySong();
        song.setSongID(songId);
        song.SongName = songName;
        song.Singer = singerName;
        song.UploadId = uploadId;
        song.type = type;
        song.timeSpan = timeSpan;
        song.songTime = songTime;
        song.desc = desc;
        song.isUpLoad = isupload;
        song.LyricUrl = lryicUrl;
        song.headset = headset;
        song.volume = volume;
        song.mode = mode;
        song.chorusId = chorusId;

        song.uploadProgress = cursor.getInt(cursor.getColumnIndex("upload_progress"));
        song.mvOffset = cursor.getLong(cursor.getColumnIndex("mv_offset"));
        song.recordType = cursor.getInt(cursor.getColumnIndex("record_type"));

        return song;
    }

    /**
     * Writes all mapped columns with no existence check; SQLiteDatabase.insert returns the new row
     * ID, or -1 on failure.
     */
    public long insertSong(MySong s) {
        ContentValues cv = toContentValues(s);
        return database.insert("my_song", null, cv);
    }

    /**
     * Returns how many rows were removed, which is 0 when none match.
     */
    public int deleteByTimeSpan(long timeSpan) {
        return database.delete("my_song", "time_span=?", new String[] {String.valueOf(timeSpan)});
    }

    public ArrayList<MySong> getAllSongs() {
        ArrayList<MySong> songs = new ArrayList<MySong>();
        Cursor cursor = null;
        try {

            // Ordering by time_span descending means the songs with larger time_span values come
            // first in the list.
            cursor = database.query("my_song", null,
                    null, null,
                    null, null,
                    "time_span DESC");

            if( cursor != null && cursor.getCount() > 0 ) {
                while(cursor.moveToNext()) {
                    MySong song=cursorToSong(cursor, true);
                    if( song != null ) {
                        songs.add(song);
                    }
                }
                cursor.close();
            }

            if( cursor!=null && !cursor.isClosed() ) {
                cursor.close();
            }
        } catch (Exception e) {
            if( cursor!=null && !cursor.isClosed() ) {
                cursor.close();
            }
        } finally {
            if( cursor!=null && !cursor.isClosed() ) {
                cursor.close();
            }
        }
        return songs;
    }
}
