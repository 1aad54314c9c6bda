/*
 * Stores and reads photo records for each uid in the user_album table of the shared database that
 * DatabaseManager provides. One instance is built lazily and kept, and every method works through
 * the database handle taken when it was built. Inserts stamp the modify column with the current
 * time, and deleteExpiredPhotos later uses that column to drop rows untouched for a week. All
 * public instance methods except deleteExpiredPhotos are synchronized, so insertMissingPhotos can
 * call hasPhoto and insertPhoto in a loop while holding the same lock.
 */
package com.quavovo.hsing.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.quavovo.hsing.model.Photo;
import com.quavovo.hsing.utils.AppLogger;

import java.util.ArrayList;

public class PhotoAlbumDao {
	/**
	 * Set once in the constructor and never reassigned; when it is null or closed, the methods
	 * return their fallback values instead of touching the table.
	 */
	private SQLiteDatabase database;
	// 使用单例模式
	private static volatile PhotoAlbumDao instance;

	private PhotoAlbumDao(Context context) {
		database = DatabaseManager.getInstance(context).getPublicDatabase();
	}

	/**
	 * Double-checked locking: the volatile field lets the unlocked first check see a fully built
	 * instance, and the second check inside the lock stops two threads from both constructing one.
	 * Only the first caller's context is used; later context arguments are ignored.
	 */
	public static PhotoAlbumDao getInstance(Context context) {
		if (instance == null) {
			synchronized (PhotoAlbumDao.class) {
				if (instance == null) {
					instance = new PhotoAlbumDao(context);
				}
			}
		}
		return instance;
	}

	// 将Photo转换成ContentValues对象
	private ContentValues toContentValues(Photo photo) {
		ContentValues values = new ContentValues();
		// The id written here is the one hasPhoto and deletePhoto match on, together with uid.
		values.put("id", photo.id);
		values.put("uid", photo.uid);
		values.put("path", photo.path);
		values.put("delete_at", photo.delete_at);
		values.put("create_at", photo.create_at);
        values.put("modify", photo.modify);
		return values;
	}

	public void deleteExpiredPhotos() {
		if (database != null && database.isOpen()) {
			try {
                // 删除一周以前(7*86400000 毫秒)修改的记录
                long timeDelta = System.currentTimeMillis() - 604800000;
                int delCount = database.delete("user_album", "modify <= ?"
                        , new String[] {String.valueOf(timeDelta)});
                AppLogger.info("TEST", "delete useralbum over 7 days"
                        + ", count " + delCount);
            } catch (Exception e) {
                // Failures are only logged, so callers get no signal that the cleanup did not run.
                AppLogger.logWarn("DB", e.toString());
            }
        }
	}

	/**
	 * 根据Uid 获取存在本地的相册
	 */
	public synchronized ArrayList<Photo> getPhotosByUid(int uid) {
		// Null is returned both here and when no rows match, so callers cannot tell a closed
		// database from an empty album.
		if (database == null || !database.isOpen()) {
			return null;
		}
		Cursor cursor = null;
		ArrayList<Photo> list = new ArrayList<Photo>();
		try {
			cursor = database.query("user_album", null, "uid=?",
					new String[] { String.valueOf(uid) }, null,
					null, "create_at" + " desc");
			if (cursor != null) {
				// Rows come newest first by create_at; if a row throws, the loop stops, and rows
				// already read are still returned.
				while (cursor.moveToNext()) {
					Photo photo = cursorToPhoto(cursor);
					if (photo != null) {
						list.add(photo);
					}
				}
			}
		} catch (Exception e) {
			AppLogger.logWarn("DB", e.toString());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return list.size() == 0 ? null : list;
	}

	/**
	 * 插入一条缩略图信息
	 */
	public synchronized long insertPhoto(Photo photo) {
		if (database == null || !database.isOpen() || photo == null) {
			return -1;
		}
        // This overwrites the caller's object, so the caller sees the new stamp, and the row's
        // expiry counts from this insert. SQLiteDatabase.insert returns the new row id, or -1 when
        // the insert fails.
        photo.modify = System.currentTimeMillis();
		ContentValues values = toContentValues(photo);
		return database.insert("user_album", null, values);
	}

	/**
	 * 按照id删除指定用户的指定照片信息
	 */
	public synchronized int deletePhoto(int uid, int id) {
		if (database == null || !database.isOpen()) {
			// -1 here differs from 0, which means the database was open but no row matched.
			return -1;
		}
		return database.delete("user_album",
				"uid" + "=? and "
						+ "id" + "=?",
				new String[] { String.valueOf(uid), String.valueOf(id) });
	}

	/**
	 * 根据uid删除本地数据库指定用户所有的相册信息
	 */
	public synchronized void deletePhotosByUid(int uid) {
		if (database == null || !database.isOpen()) {
			return;
		}
		database.delete("user_album",
				"uid" + "=?",
				new String[] { String.valueOf(uid) });
	}

	/**
	 * 检查指定用户的指定照片缩略图信息在本地数据库中是否已存在
	 */
	public synchronized boolean hasPhoto(int uid, int id) {
		if (database == null || !database.isOpen()) {
			return false;
		}
		Cursor cursor = null;
		boolean result = false;
		try {
			cursor = database.query("user_album",
					null, "uid" + "=? and "
							+ "id" + "=?",
					new String[] { String.valueOf(uid), String.valueOf(id) },
							null, null, null);
			// moveToFirst succeeds only when at least one row matches; query errors are logged and
			// reported as not present.
			if (cursor != null && cursor.moveToFirst()) {
				result = true;
			}
		} catch (Exception e) {
			AppLogger.logWarn("DB", e.toString());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}
    // 将cursor中的数据转成实体对象
	private Photo cursorToPhoto(Cursor cursor) {
		if (cursor == null || cursor.isClosed()) {
			return null;
		}
		// The query uses a null projection, so every column named here is in the cursor.
		int id = cursor.getInt(cursor.getColumnIndex("id"));
		int uid = cursor.getInt(cursor.getColumnIndex("uid"));
		String path = cursor.getString(cursor.getColumnIndex("path"));
		long deleteAt = cursor.getLong(cursor.getColumnIndex("delete_at"));
		long createAt = cursor.getLong(cursor.getColumnIndex("create_at"));
        long updateAt = cursor.getLong(cursor.getColumnIndex("modify"));

		Photo photo = new Photo();
		photo.id = id;
		photo.uid = uid;
		photo.path = path;
		photo.delete_at = deleteAt;
		photo.create_at = createAt;
        photo.modify = updateAt;
		return photo;
	}

	/**
	 * 补充相册中本地不存在的缩略图信息
	 */
	public synchronized void insertMissingPhotos(int uid, ArrayList<Photo> album) {
		if (database == null || !database.isOpen()) {
			return;
		}
		// album must not be null. The lock is already held, so the nested synchronized calls
		// re-enter it, and the whole batch runs with no other synchronized call on this instance
		// in between.
		for (Photo photo : album) {
			if (!hasPhoto(photo.uid, photo.id)) {
				insertPhoto(photo);
			}
		}
	}
}
