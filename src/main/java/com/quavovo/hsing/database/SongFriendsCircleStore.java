/*
 * Caches song-circle works in the "user_works" table of the shared public database, with the row
 * key being the song id in column "id". toContentValues and cursorToWork mirror each other: one
 * flattens an item, its nested Song and its DeviceInfo (as a JSON string) into one row, and the
 * other rebuilds them. saveWork stamps modify, then updates or inserts depending on hasWork.
 * replaceWorks first clears one uid's set, either the type-2 rows or all the others, and then
 * saves the new list. Readers return null instead of an empty list when the database is unusable
 * or nothing matches.
 */
package com.quavovo.hsing.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.quavovo.hsing.model.DeviceInfo;
import com.quavovo.hsing.model.Song;
import com.quavovo.hsing.model.SongFriendsCircleItem;
import com.quavovo.hsing.utils.UserInfoManager;
import com.quavovo.hsing.utils.AppLogger;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 歌友会作品数据库的存储
 */
public class SongFriendsCircleStore {
	
	/**
	 * Volatile so that the double-checked locking in getInstance never publishes a half-built
	 * store to another thread.
	 */
	private static volatile SongFriendsCircleStore instance = null;

	/**
	 * Fetched once in the constructor and never refreshed; every method checks that it is non-null
	 * and open and otherwise returns quietly with null, false, -1 or nothing.
	 */
	private SQLiteDatabase database;
	
	private SongFriendsCircleStore(Context context) {
		database = DatabaseManager.getInstance(context).getPublicDatabase();

	}
	
    /**
     * 得到唯一实例
     * 
     * @param context 上下文
     */
	public static SongFriendsCircleStore getInstance(Context context) {
		// Double-checked locking: only the first caller's context decides which database is used,
		// and later contexts are ignored.
		if (instance == null) {
			synchronized (SongFriendsCircleStore.class) {
				if (instance == null) {
					instance = new SongFriendsCircleStore(context);
				}
			}
		}
		return instance;
	}

	/**
	 * Drops the singleton, so the next getInstance fetches the database again.
	 */
	public void releaseInstance() {
		// Only clears the static field; this object keeps its database handle, and anyone still
		// holding it can go on using it.
		instance = null;
	}
	
	/**
	 * Column names here must match those read in cursorToWork. Note that "type" stores mMode and
	 * "type_song" stores mType; getWorks and deleteWorks filter on "type", so mMode == 2 decides
	 * which set a row belongs to.
	 */
	private ContentValues toContentValues(SongFriendsCircleItem work) {
    	ContentValues values = new ContentValues();
    	//SongFriendsCircleItem
        values.put("uid", work.mUid);
        values.put("desc", work.mDesc);
        values.put("delete_at", work.mDeleteAt);
        values.put("createAt", work.mCreateAt);
        values.put("listenCount", work.mListenCount);
        values.put("giftCount", work.mGiftCount);
        values.put("commentCount", work.mCommentCount);
        values.put("praiseCount", work.mPraiseCount);
        values.put("accompany_id", work.mAccompanyId);
        values.put("coins_count", work.mCoinsCount);
        values.put("flowers_count", work.mFlowersCount);
        values.put("type", work.mMode);
        values.put("type_song", work.mType);
        values.put("chorus_lyric", work.mChorusLyric);
        values.put("chorus_count", work.mChorusCount);
        values.put("partner_uid", work.mPartnerUid);
        values.put("chorus_id", work.mChoursId);
        values.put("privacy", work.mPrivacy);
        values.put("mv_cover", work.mMVCover);
        values.put("mv_offset", work.mMVOffset);
        values.put("tag_name", work.mTagName);
        values.put("tag_url", work.mTagUrl);
        values.put("tag_aid", work.mAid);
        values.put("tag_type", work.mTagType);
        values.put("stick", work.mStick);
        
        // When there is no DeviceInfo the key is left out entirely, so an update keeps whatever
        // device_info the row already had instead of clearing it.
        DeviceInfo deviceInfo = work.mDeviceInfo;
        if (deviceInfo != null) {
        	values.put("device_info", deviceInfo.getJsonInfo());
        }
        
        //Song
        Song song = work.mSong;
        // Song columns, including the key column "id", are written only when a Song is attached.
        if (song != null) {
        	values.put("id", song.SongId);
        	values.put("path", song.getSongUrl());
        	values.put("song_path_backup", song.pathBackup);
        	values.put("lyric", song.lyricUrl);
        	values.put("name", song.songName);
        	values.put("song_music_id", song.getMusicId());
        	values.put("song_chorus_id", song.mChorusId);
        }
        values.put("modify", work.modify);
        return values;
	}
	
	public void saveWork(SongFriendsCircleItem work) {
        if (database == null || !database.isOpen()) {
            return;
        }

        if (work == null) {
            return;
        }

        // Stamped on the caller's object itself, so after saving it carries the same modify value
        // as the row.
        work.modify = System.currentTimeMillis();
        ContentValues values = toContentValues(work);
        
        // Upsert by song id: hasWork and the update both match on work.mSong.SongId, so a second
        // save of the same song overwrites the row rather than adding one.
        boolean hasWork = hasWork(work);
        if (hasWork) {
            database.update("user_works", values, "id = ?", new String[] { String.valueOf(work.mSong.SongId) });
        } else {
            database.insert("user_works", null, values);
        }
	}
	
    /**
     * Reads the row the cursor is already positioned on; the caller is responsible for moving the
     * cursor. Returns null only for a null or closed cursor.
     */
    private SongFriendsCircleItem cursorToWork(Cursor cursor) {
        if (cursor == null || cursor.isClosed()) {
            return null;
        }
        
        SongFriendsCircleItem work = new SongFriendsCircleItem();
        Song song = new Song();
        song.SongId = cursor.getInt(cursor.getColumnIndex("id"));
        song.setSongUrl(cursor.getString(cursor.getColumnIndex("path")));
        song.pathBackup = cursor.getString(cursor.getColumnIndex("song_path_backup"));
        song.lyricUrl = cursor.getString(cursor.getColumnIndex("lyric"));
        song.songName = cursor.getString(cursor.getColumnIndex("name"));
        song.setMusicId(cursor.getInt(cursor.getColumnIndex("song_music_id")));
        song.mChorusId = cursor.getInt(cursor.getColumnIndex("song_chorus_id"));
        
        work.mSong = song;
        work.mUid = cursor.getInt(cursor.getColumnIndex("uid"));
        work.mDesc = cursor.getString(cursor.getColumnIndex("desc"));
        work.mDeleteAt = cursor.getLong(cursor.getColumnIndex("delete_at"));
        work.mCreateAt = cursor.getLong(cursor.getColumnIndex("createAt"));
        work.mListenCount = cursor.getInt(cursor.getColumnIndex("listenCount"));
        work.mGiftCount = cursor.getInt(cursor.getColumnIndex("giftCount"));
        work.mCommentCount = cursor.getInt(cursor.getColumnIndex("commentCount"));
        work.mPraiseCount = cursor.getInt(cursor.getColumnIndex("praiseCount"));
        work.mAccompanyId = cursor.getInt(cursor.getColumnIndex("accompany_id"));
        work.mCoinsCount = cursor.getInt(cursor.getColumnIndex("coins_count"));
        work.mFlowersCount = cursor.getInt(cursor.getColumnIndex("flowers_count"));
        work.mMode = cursor.getInt(cursor.getColumnIndex("type"));
        work.mType = cursor.getInt(cursor.getColumnIndex("type_song"));
        work.mChorusLyric = cursor.getString(cursor.getColumnIndex("chorus_lyric"));
        work.mChorusCount = cursor.getInt(cursor.getColumnIndex("chorus_count"));
        work.mPartnerUid = cursor.getInt(cursor.getColumnIndex("partner_uid"));
        work.mChoursId = cursor.getInt(cursor.getColumnIndex("chorus_id"));
        work.mPrivacy = cursor.getInt(cursor.getColumnIndex("privacy"));
        work.mMVCover = cursor.getString(cursor.getColumnIndex("mv_cover"));
        work.mMVOffset = cursor.getLong(cursor.getColumnIndex("mv_offset"));
        work.mTagName = cursor.getString(cursor.getColumnIndex("tag_name"));
        work.mTagUrl = cursor.getString(cursor.getColumnIndex("tag_url"));
        work.mAid = cursor.getInt(cursor.getColumnIndex("tag_aid"));
        work.mTagType= cursor.getInt(cursor.getColumnIndex("tag_type"));
        work.mStick = cursor.getInt(cursor.getColumnIndex("stick"));
        
        // A malformed JSON string is only printed; mDeviceInfo stays unset and the rest of the
        // item is still returned.
        try {
        	String deviceInfoJson = cursor.getString(cursor.getColumnIndex("device_info"));
        	if (deviceInfoJson != null) {
        		JSONObject jsonObject = new JSONObject(deviceInfoJson);
        		work.mDeviceInfo = DeviceInfo.parseDeviceInfoFromSongFriendsJson(jsonObject);
        	}
		} catch (JSONException e) {
			e.printStackTrace();
		}
        // Both the partner and the owner are looked up through UserInfoManager with the two extra
        // arguments null. Whatever that call returns is stored as is.
        work.mPartnerUserInfo = UserInfoManager.getInstance().getUserInfoAsync(work.mPartnerUid, null, null);
        work.mUserInfo = UserInfoManager.getInstance().getUserInfoAsync(work.mUid, null, null);
        
        work.modify = cursor.getLong(cursor.getColumnIndex("modify"));

        return work;
    }
    
	
	public ArrayList<SongFriendsCircleItem> getWorks(int uid, int pubType) {
		if (database == null || !database.isOpen()) {
            return null;
        }
        
        ArrayList<SongFriendsCircleItem> list = new ArrayList<SongFriendsCircleItem>();
        
        Cursor cursor = null;
        try {
        	// pubType 2 selects this uid's type-2 rows, newest createAt first. Any other pubType,
        	// for example 0 or 1, selects every non-type-2 row in no defined order.
        	if (pubType == 2) {
        		cursor = database.query("user_works", null, "uid=? AND type=?", new String[]{String.valueOf(uid), String.valueOf(2)}, null, null,
                        "createAt desc");
        	} else {
        		cursor = database.query("user_works", null, "uid=? AND type != 2", new String[]{String.valueOf(uid)}, null, null, null);
        	}
            
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    SongFriendsCircleItem work = cursorToWork(cursor);
                    if (work != null) {
                        list.add(work);
                    }
                }
            }
        } catch (Exception e) {
            // An exception while querying or mapping is logged, and the items gathered before it
            // are still returned.
            AppLogger.logWarn("DB", e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        
        // An empty result is turned into null, so callers must null-check instead of testing
        // isEmpty.
        return list.size() != 0 ? list : null;
	}
	
	public SongFriendsCircleItem getWork(int id) {
		if (database == null || !database.isOpen()) {
            return null;
        }
        
		SongFriendsCircleItem work = null;
        
        Cursor cursor = null;
        try {
        	// Only the first matching row is mapped; any further rows with the same id are
        	// ignored.
        	cursor = database.rawQuery("SELECT * FROM user_works WHERE id=" + id, null);

            if (cursor != null && cursor.moveToFirst()) {
            	work = cursorToWork(cursor);
            }
        } catch (Exception e) {
            AppLogger.logWarn("DB", e.toString());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        
        return work;
	}
    
    /**
     * Synchronized on the same monitor as deleteWorks. The delete runs first and then each item is
     * upserted by song id. Example: replaceWorks(5, list, 2) removes uid 5's type-2 rows, keeps
     * uid 5's other rows, and then saves every item in the list whatever its own uid or mode.
     */
    public synchronized void replaceWorks(int uid, ArrayList<SongFriendsCircleItem> works, int pubType) {
        if (database == null || !database.isOpen()) {
            return;
        }
        
        deleteWorks(uid, pubType);
        for (SongFriendsCircleItem work : works) {
            saveWork(work);
        }
    }
	
    /**
     * Matches on song id alone, so a row stored under a different uid but with the same id also
     * counts as present.
     */
    public boolean hasWork(SongFriendsCircleItem work) {
        if (database == null || !database.isOpen()) {
            return false;
        }
        
        if (work == null) {
            return false;
        }
        
        Cursor cursor = null;
        try {
            cursor = database.query("user_works", new String[] { "id" }, "id = ?", new String[] { String.valueOf(work.mSong.SongId) }, null,
                    null, null);
            if (cursor == null || !cursor.moveToFirst()) {
                return false;
            }
            
            return true;
        } catch (Exception e) {
            AppLogger.logWarn("DB", e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        
        // Reached only after an exception has been logged.
        return false;
    }
    
    /**
     * Returns the number of rows removed, which is 0 if no row has that id, or -1 when the
     * database is unusable.
     */
    public int deleteWork(int songId) {
        if (database == null || !database.isOpen()) {
            return -1;
        }
        
        return database.delete("user_works", "id=?", new String[] { String.valueOf(songId) });
    }
    
    /**
     * Uses the same split as getWorks: pubType 2 removes only type-2 rows, and any other value
     * removes all of this uid's other rows.
     */
    public synchronized void deleteWorks(int uid, int pubType) {
        if (database == null || !database.isOpen()) {
            return;
        }
        
        if (pubType == 2) {
        	database.delete("user_works", "uid=? AND type = 2", new String[] { String.valueOf(uid) });
        } else {
        	database.delete("user_works", "uid=? AND type != 2", new String[] { String.valueOf(uid) });
        }
    }
}
