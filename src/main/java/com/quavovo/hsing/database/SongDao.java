/*
 * Keeps Song records in the song table of the shared database from DatabaseManager, identified by
 * the pair song_id and belong_uid. A single lazily built instance holds the handle. Building it
 * also deletes the rows with download_state 2 that belong to the uid HSingApplication reports at
 * that moment. releaseInstance drops the instance, so the next getInstance rebuilds it and repeats
 * that cleanup for the then-current uid. Writes go through toContentValues and reads through
 * cursorToSong, which must agree on column names, and the list queries return empty lists rather
 * than null when there are no rows or an error occurs.
 */
package com.quavovo.hsing.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.model.Song;

import java.util.ArrayList;

/**
 * song表的数据库操作
 */
public class SongDao {
	/**
	 * Every method uses this handle directly without checking that it is open.
	 */
	private SQLiteDatabase database;
	// 使用单例模式
	private static volatile SongDao instance;

	private SongDao(Context context) {
		database = DatabaseManager.getInstance(context).getPublicDatabase();
		deleteInterruptedDownloads();
	}

	/**
	 * Same double-checked pattern as the other DAOs; the constructor, and with it the cleanup,
	 * runs once for each instance built.
	 */
	public static SongDao getInstance(Context context) {
		if (instance == null) {
			synchronized (SongDao.class) {
				if (instance == null) {
					instance = new SongDao(context);
				}
			}
		}
		return instance;
	}

	/* 删除当前用户download_state为2的记录 */
	private void deleteInterruptedDownloads() {
		// The uid is read at call time, so rows with state 2 that belong to other users are kept.
		database.delete("song", "download_state" + "=? AND "
				+ "belong_uid" + "=?",
				new String[] { String.valueOf(2),
						String.valueOf(HSingApplication.getInstance().getUid()) });
	}

	/**
	 * 更新指定uid的歌曲信息
	 * @param song 
	 * @return 更新影响的行数
	 */
	private int updateSongForUser(Song song) {
		// Matches belong_uid exactly, so unlike updateSong it leaves a row with NULL belong_uid
		// untouched; it returns 0 when no row matched, and saveSong uses that to decide whether to
		// insert.
		if (song == null) {
			return 0;
		}
		ContentValues contentValues = toContentValues(song);
		contentValues.remove("song_id"); // 不更新song_id
		return database.update("song", contentValues,
				"song_id" + "=? AND " + "belong_uid" // 联合条件，更新指定uid的song表记录
						+ "=?",
				new String[] { String.valueOf(song.getSongId()),
						String.valueOf(song.getBelongUid()) });
	}

	/**
	 * 更新数据库中已存在歌曲的信息
	 * @param song
	 * @return 更新影响的行数
	 */
	public int updateSong(Song song) {
		if (song == null) {
			return 0;
		}
		// belong_uid stays in the values, so a NULL-owner row matched below is rewritten to carry
		// the song's uid.
		ContentValues contentValues = toContentValues(song);
		contentValues.remove("song_id"); // 不更新song_id
		// Matches on song_id and belong_uid, so only this song's row for its own uid is updated;
		// a row from before belong_uid existed (NULL) still matches, so the login's move of old
		// songs to the user (ProtoInterface) finds it.
		return database.update("song", contentValues,
				"song_id" + "=? AND (" + "belong_uid" + "=? OR " + "belong_uid" + " IS NULL)",
				new String[] { String.valueOf(song.getSongId()),
						String.valueOf(song.getBelongUid()) });
	}
	
	public void releaseInstance() {
		// Only clears the static reference; the database handle is not closed, and callers holding
		// the old instance keep using it.
		instance = null;
	}

	/**
	 * 添加指定用户的歌曲，如果数据库中已存在该歌曲（根据uid和id），则更新
	 * 
	 * @param song
	 */
	public void saveSong(Song song) {
		if (song == null) {
			return;
		}
		// Rows are identified by the song_id and belong_uid pair. A failed query also returns null
		// here, so the insert path first tries the update and inserts only when no row changed.
		if (querySong(song.getSongId(), song.getBelongUid()) == null) {
			// 如果不存在，则插入
			if (updateSongForUser(song) == 0) insertSong(song);
		} else {
			// The row already exists, so only an update is needed; its row count is ignored.
			updateSongForUser(song);
		}
	}

	// 将Song对象转换成ContentValues对象
	private ContentValues toContentValues(Song song) {
		ContentValues values = new ContentValues();
		// song_id and belong_uid are the key columns; both update methods remove song_id from
		// these values before writing.
		values.put("song_id", song.getSongId());
		values.put("song_type", song.getSongType());
		values.put("belong_uid", song.getBelongUid());
		values.put("song_name", song.getSongName());
		values.put("singer", song.getSinger());
		values.put("is_downloaded", song.getDownloadState());
		values.put("song_size", song.getSongSize());
		values.put("type", song.getType());
		values.put("lyric_url", song.getLyricUrl());
		values.put("song_url", song.getSongUrl());
		values.put("erlo", song.erlo);
		values.put("music_id", song.getMusicId());
		values.put("chorus_id", song.mChorusId);
		values.put("download_state", song.getDownloadState());
		values.put("download_progress",
				song.getDownloadProgress());
		values.put("music_orig", song.music_orig);
		values.put("vip", song.vip);
		values.put("tag", song.tag);
		values.put("copyright", song.copyright);
		values.put("show_tag", song.showTag);
		// Booleans are stored as 1 or 0; cursorToSong reads them back as true only for 1.
		values.put("is_bgm", song.isBgm ? 1 : 0);
		values.put("is_selected_radio", song.isSelectedRadio ? 1 : 0);
		values.put("selected_radio_timestamp", song.selectedRadioTimeStamp);
		values.put("chorus_uid", song.mChorusUid);
		values.put("count", song.count);
		return values;
	}

	/**
	 * 查询数据库中是否存在该uid的歌曲
	 * @param songId
	 * @param uid
	 * @return 若存在则返回Song，否则返回null
	 */
	private Song querySong(int songId, int uid) {
		Cursor cursor = null;
		Song song = null;
		try {
			StringBuffer buffer = new StringBuffer();
			buffer.append("select * from ").append("song").append(" where ")
					.append("song_id").append(" =? AND ")
					.append("belong_uid").append(" =?");
			cursor = database.rawQuery(buffer.toString(),
					new String[] { String.valueOf(songId), String.valueOf(uid) });
			// getCount is checked first, so moveToNext lands on the first row, and only that row
			// is returned even if several match. The return inside the try still runs the finally
			// block, which closes the cursor.
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToNext();
				song = cursorToSong(cursor);
				return song;
			}
		} catch (Exception e) {

		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return null;
	}

	/**
	 * 向数据库中存入一条song记录
	 * 
	 * @param song
	 * @return 主键id
	 */
	public long insertSong(Song song) {
		long id = 0;
		ContentValues values = toContentValues(song);
		// SQLiteDatabase.insert returns the new row id, or -1 on failure; the initial 0 is always
		// overwritten.
		id = database.insert("song", null, values);
		return id;
	}

	/**
	 * 删除数据库中一条song记录
	 * 
	 * @param song_id
	 * @return 删除的行数
	 */
	public int deleteSong(int song_id, int uid) {
		// Returns the number of rows removed, 0 when the pair is absent.
		return database.delete("song", "song_id" + "=? AND "
				+ "belong_uid" + "=?",
				new String[] { String.valueOf(song_id), String.valueOf(uid) });
	}

	/**
	 * 查询数据库中song表中指定歌曲
	 * @note 该方法并不区分uid，所以慎用
	 * @param songId
	 * @return 若存在则返回Song，否则返回null
	 */
	public Song getSong(int songId) {
		Cursor cursor = null;
		Song song = null;
		try {
			StringBuffer buffer = new StringBuffer();
			buffer.append("select * from ").append("song").append(" where ")
					.append("song_id").append(" =?");
			// There is no uid filter and no ordering, so when several users hold the same song_id,
			// the row returned is whichever SQLite yields first.
			cursor = database.rawQuery(buffer.toString(),
					new String[] { String.valueOf(songId) });
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToNext();
				song = cursorToSong(cursor);
				return song;
			}
		} catch (Exception e) {

		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return null;
	}
	
	/**
	 * 查询所有被选中的电台歌的歌曲，根据selected_radio_timestamp升序排列
	 * @return 被选中的电台歌
	 */
	public ArrayList<Song> getSelectedRadioSongs() {
		ArrayList<Song> songs = new ArrayList<Song>();
		Cursor cursor = null;
		try {
			//只选择被选中的歌曲
			cursor = database.query("song", null, "belong_uid" + "=? AND " 
					+ "is_selected_radio" + "=1", 
					new String[] {String.valueOf(HSingApplication.getInstance().getUid()) }, 
					null, null, "selected_radio_timestamp");
			if (cursor != null && cursor.getCount() > 0) {
				while (cursor.moveToNext()) {
					Song song =  cursorToSong(cursor);
					if (song != null) {
						songs.add(song);
					}
				}
			}
		} catch (Exception e) {
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		// The list is never null: no rows and a swallowed exception both give an empty list.
		return songs;
	}
	
	/**
	 * 查询所有保存的歌曲，根据_id降序排列
	 * @return 所有保存的歌曲
	 */
	public ArrayList<Song> getAllSongs() {
		ArrayList<Song> songs = new ArrayList<Song>();
		Cursor cursor = null;
		try {
			// With no where clause, rows of every belong_uid are returned, highest _id first.
			cursor = database.query("song", null, null, null, null, null, "_id" // 倒序排列，id最大的在最前面
					+ " DESC");
			if (cursor != null && cursor.getCount() > 0) {
				while (cursor.moveToNext()) {
					Song song = cursorToSong(cursor);
					if (song == null) {
						continue;
					}
					songs.add(song);
				}
			}
		} catch (Exception e) {
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return songs;
	}

	/**
	 * 查询当前用户的背景音乐或非背景音乐
	 * @param getBgm 是否查询背景音乐
	 * @return 当前用户的全部背景音乐/全部非背景音乐
	 */
	public ArrayList<Song> getSongsByBgm(boolean getBgm) {
		ArrayList<Song> songs = new ArrayList<Song>();
		Cursor cursor = null;
		try {
			String cmask = "SELECT * FROM ";
			cmask = cmask + "song" + " WHERE ";
			cmask = cmask + "belong_uid" + "=? AND ";
			// IFNULL turns a NULL is_bgm into 0. Example: for rows with is_bgm 1, 0 and NULL,
			// getBgm true returns the first row and getBgm false returns the other two.
			cmask = cmask + (getBgm ? "is_bgm" + "=1" 
					: ("IFNULL(" + "is_bgm" + ",0)=0"));
			cmask = cmask + " ORDER BY _id DESC ";
			cursor = database.rawQuery(cmask + "",
					new String[] { String.valueOf(HSingApplication.getInstance().getUid()) });
			if (cursor != null && cursor.getCount() > 0) {
				while (cursor.moveToNext()) {
					Song song = cursorToSong(cursor);
					if (song != null) {
						songs.add(song);
					}
				}
			}
		} catch (Exception e) {
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return songs;
	}

	
	 //将cursor中的数据转成Song对象	
	private Song cursorToSong(Cursor cursor) {
		// There is no null check, so the caller must pass a non-null cursor already positioned on
		// a row.
		if (cursor.isClosed()) {
			return null;
		}
		int songId = cursor.getInt(cursor.getColumnIndex("song_id"));
		int songType = cursor.getInt(cursor
				.getColumnIndex("song_type"));
		int belongUid = cursor.getInt(cursor
				.getColumnIndex("belong_uid"));
		String songName = cursor.getString(cursor
				.getColumnIndex("song_name"));
		int isDownloaded = cursor.getInt(cursor
				.getColumnIndex("is_downloaded"));
		String singer = cursor.getString(cursor
				.getColumnIndex("singer"));
		String lyricUrl = cursor.getString(cursor
				.getColumnIndex("lyric_url"));
		String songUrl = cursor.getString(cursor
				.getColumnIndex("song_url"));
		int type = cursor.getInt(cursor.getColumnIndex("type"));
		int size = cursor.getInt(cursor.getColumnIndex("song_size"));
		int erlo = cursor.getInt(cursor.getColumnIndex("erlo"));
		int musicId = cursor.getInt(cursor
				.getColumnIndex("music_id"));
		int chorusId = cursor.getInt(cursor
				.getColumnIndex("chorus_id"));
		int downloadState = cursor.getInt(cursor
				.getColumnIndex("download_state"));
		int downloadProgress = cursor.getInt(cursor
				.getColumnIndex("download_progress"));
		String music_orig = cursor.getString(cursor
				.getColumnIndex("music_orig"));
		int vip = cursor.getInt(cursor.getColumnIndex("vip"));
		String tag = cursor.getString(cursor.getColumnIndex("tag"));
		int copyright = cursor.getInt(cursor.getColumnIndex("copyright"));
		int showtag = cursor.getInt(cursor.getColumnIndex("show_tag"));
		int isBgm = cursor.getInt(cursor.getColumnIndex("is_bgm"));
		int isSelectedRadio = cursor.getInt(cursor.getColumnIndex("is_selected_radio"));
		long selectedRadioTimestamp = cursor.getLong(cursor.getColumnIndex("selected_radio_timestamp"));
		int chorusUserId = cursor.getInt(cursor.getColumnIndex("chorus_uid"));
		int count = cursor.getInt(cursor.getColumnIndex("count"));
		Song song = new Song();
		song.setSongId(songId);
		song.setSongType(songType);
		song.setBelongUid(belongUid);
		song.setSongName(songName);
		song.setSinger(singer);
		song.setType(type);
		song.setLyricUrl(lyricUrl);
		song.setSongUrl(songUrl);
		song.setSongSize(size);
		song.erlo = erlo;
		song.music_orig = music_orig;
		song.vip = vip;
		song.tag = tag;
		song.copyright = song.copyright = copyright;
		song.showTag = showtag;
		song.isBgm = isBgm == 1;
		song.isSelectedRadio = isSelectedRadio == 1;
		song.selectedRadioTimeStamp = selectedRadioTimestamp;
		// A stored music_id of 0 falls back to the song id: song_id 42 with music_id 0 gives a
		// music id of 42.
		song.setMusicId(musicId == 0 ? songId : musicId);
		song.mChorusId = chorusId;
		
		// 状态只取0、2，其余都按1处理
		if (downloadState == 0) {
			song.setDownloadState(0);
		} else if (downloadState == 2) {
			song.setDownloadState(2);
		} else {
			song.setDownloadState(1);
		}
		
		song.setDownloadProgress(downloadProgress);
		song.mChorusUid = chorusUserId;
		song.count = count;
		
		return song;
	}
}
