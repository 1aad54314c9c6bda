/*
 * Keeps notices in the "notices" table of the database DatabaseManager returns for the logged-in
 * account, behind one lazily built shared instance. insert flattens a MessageItem through
 * toContentValues, while loadList and loadLatest pick both a column array and a matching read
 * method from the notice type (101, 102, 103, 97 or 96), so each row comes back with just the
 * fields that type carries. The insert, delete and load methods first check that the handle is
 * open and otherwise return nothing, an empty list or null. close clears both the instance and the
 * handle, so the next getInstance reopens through DatabaseManager.
 */
package com.quavovo.hsing.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.quavovo.hsing.model.MessageItem;
import com.quavovo.hsing.utils.AppLogger;

import java.util.ArrayList;

/**
 * @Description: 消息数据库【@，song，gift】
 */
public class MessageStore {
    /**
     * volatile so the double-checked locking in getInstance never hands another thread a partly
     * built store.
     */
    private static volatile MessageStore        instance;
    /**
     * Obtained once in the constructor; after close sets it to null, this instance's methods do
     * nothing.
     */
    private SQLiteDatabase                      database;
    /**
     * Columns for type 101, read by readCommentItem; it has no gift or subtype column, and that
     * reader asks for neither.
     */
    private String[]                            columnsFull         = { "_id", "type", "name", "uid", "timestamp",
            "body", "is_read", "song", "song_id", "comment", "answer", "answer_uid", "answer_id", "author",
            "answer_nick", "cover" };
    /**
     * Columns for type 102, matching what readGiftItem reads.
     */
    private String[]                            giftColumns         = { "_id", "type", "name", "uid", "timestamp",
            "body", "is_read", "gift", "song", "song_id" };
    /**
     * Columns for type 103, read by readSongItem, which also needs subtype.
     */
    private String[]                            songColumns         = { "_id", "type", "name", "uid", "timestamp",
            "body", "is_read", "song", "song_id", "subtype" };
    /**
     * Columns for type 97, matching readBasicItem, subtype included.
     */
    private String[]                            plainColumns        = { "_id", "type", "name", "uid", "timestamp",
            "body", "is_read", "subtype" };
    /**
     * Columns for type 96; the same list as songColumns because both types are read by
     * readSongItem.
     */
    private String[]                            songSubtypeColumns  = { "_id", "type", "name", "uid", "timestamp",
            "body", "is_read", "song", "song_id", "subtype" };

    private MessageStore(Context context) {
        DatabaseManager manager = DatabaseManager.getInstance(context);
        database = manager.getLoginedDatabase();
    }

    /**
     * The unsynchronized test keeps later calls cheap, and the second test inside the lock stops
     * two threads that both saw null from building two stores. The context is used only on first
     * creation; later calls ignore it.
     */
    public static MessageStore getInstance(Context context) {
        if (instance == null) {
            synchronized (MessageStore.class) {
                if (instance == null) {
                    instance = new MessageStore(context);
                }
            }
        }

        return instance;
    }

    /**
     * Maps the fields every notice shares plus subtype. is_read is true only when the column holds
     * 1, matching the 1-or-2 encoding in toContentValues. Every column named here must be in the
     * projection, or getColumnIndex returns -1 and the read fails.
     */
    private MessageItem readBasicItem(Cursor cursor) {
        MessageItem item = new MessageItem();
        item.mId = cursor.getInt(cursor.getColumnIndex("_id"));
        item.mType = cursor.getInt(cursor.getColumnIndex("type"));
        item.mName = cursor.getString(cursor.getColumnIndex("name"));
        item.mUid = cursor.getInt(cursor.getColumnIndex("uid"));
        item.mBody = cursor.getString(cursor.getColumnIndex("body"));
        item.mTime = cursor.getLong(cursor.getColumnIndex("timestamp"));
        item.mIsRead = cursor.getInt(cursor.getColumnIndex("is_read")) == 1;
        item.mSubType = cursor.getInt(cursor.getColumnIndex("subtype"));
        return item;
    }

    /**
     * Writes every field whatever the notice type, so one row layout holds all notice kinds; _id
     * is left out so SQLite assigns it. is_read is stored as 1 for read and 2 for unread, never 0.
     */
    private ContentValues toContentValues(MessageItem item) {
        ContentValues values = new ContentValues();
        values.put("type", item.mType);
        values.put("name", item.mName);
        values.put("uid", item.mUid);
        values.put("body", item.mBody);
        values.put("timestamp", item.mTime);
        values.put("gift", item.mGift);
        values.put("song", item.mSong);
        values.put("song_id", item.mSongId);
        values.put("comment", item.mComment);
        values.put("answer", item.mAnswer);
        values.put("answer_uid", item.mAnswerUid);
        values.put("answer_id", item.mAnswerId);
        values.put("is_read", item.mIsRead ? 1 : 2);
        values.put("subtype", item.mSubType);
        values.put("author", item.mAuthor);
        values.put("answer_nick", item.mAnswerNick);
        values.put("cover", item.mCover);
        return values;
    }

    /**
     * Used for types 103 and 96: the shared fields plus song title, song id and subtype.
     */
    private MessageItem readSongItem(Cursor cursor) {
        MessageItem item = new MessageItem();
        item.mId = cursor.getInt(cursor.getColumnIndex("_id"));
        item.mType = cursor.getInt(cursor.getColumnIndex("type"));
        item.mName = cursor.getString(cursor.getColumnIndex("name"));
        item.mUid = cursor.getInt(cursor.getColumnIndex("uid"));
        item.mBody = cursor.getString(cursor.getColumnIndex("body"));
        item.mTime = cursor.getLong(cursor.getColumnIndex("timestamp"));
        item.mIsRead = cursor.getInt(cursor.getColumnIndex("is_read")) == 1;
        item.mSong = cursor.getString(cursor.getColumnIndex("song"));
        item.mSongId = cursor.getInt(cursor.getColumnIndex("song_id"));
        item.mSubType = cursor.getInt(cursor.getColumnIndex("subtype"));
        return item;
    }

    /**
     * Synchronized with insert, delete and loadList so the handle cannot be closed in the middle
     * of one of them. Clearing instance makes the next getInstance build a new store with a fresh
     * handle.
     */
    public synchronized void close() {
        instance = null;
        if (database != null) {
            database.close();
            database = null;
        }
    }

    /**
     * Drops the item silently when the handle is closed; SQLiteDatabase.insert reports a failed
     * insert by returning -1, which is ignored here.
     */
    public synchronized void insert(MessageItem item) {
        if (database == null || !database.isOpen()) {
            return;
        }
        ContentValues values = toContentValues(item);
        database.insert("notices", null, values);
    }

    /**
     * Used for type 101: the shared fields plus song, comment, answer and cover fields; subtype is
     * not read, and columnsFull does not supply it.
     */
    private MessageItem readCommentItem(Cursor cursor) {
        MessageItem item = new MessageItem();
        item.mId = cursor.getInt(cursor.getColumnIndex("_id"));
        item.mType = cursor.getInt(cursor.getColumnIndex("type"));
        item.mName = cursor.getString(cursor.getColumnIndex("name"));
        item.mUid = cursor.getInt(cursor.getColumnIndex("uid"));
        item.mBody = cursor.getString(cursor.getColumnIndex("body"));
        item.mTime = cursor.getLong(cursor.getColumnIndex("timestamp"));
        item.mSong = cursor.getString(cursor.getColumnIndex("song"));
        item.mSongId = cursor.getInt(cursor.getColumnIndex("song_id"));
        item.mComment = cursor.getString(cursor.getColumnIndex("comment"));
        item.mAnswer = cursor.getString(cursor.getColumnIndex("answer"));
        item.mAnswerUid = cursor.getInt(cursor.getColumnIndex("answer_uid"));
        item.mAnswerId = cursor.getLong(cursor.getColumnIndex("answer_id"));
        item.mIsRead = cursor.getInt(cursor.getColumnIndex("is_read")) == 1;
        item.mAuthor = cursor.getString(cursor.getColumnIndex("author"));
        item.mAnswerNick = cursor.getString(cursor.getColumnIndex("answer_nick"));
        item.mCover = cursor.getString(cursor.getColumnIndex("cover"));
        return item;
    }

    /**
     * Used for type 102: the shared fields plus gift, song and song id.
     */
    private MessageItem readGiftItem(Cursor cursor) {
        MessageItem item = new MessageItem();
        item.mId = cursor.getInt(cursor.getColumnIndex("_id"));
        item.mType = cursor.getInt(cursor.getColumnIndex("type"));
        item.mName = cursor.getString(cursor.getColumnIndex("name"));
        item.mUid = cursor.getInt(cursor.getColumnIndex("uid"));
        item.mBody = cursor.getString(cursor.getColumnIndex("body"));
        item.mTime = cursor.getLong(cursor.getColumnIndex("timestamp"));
        item.mGift = cursor.getString(cursor.getColumnIndex("gift"));
        item.mSong = cursor.getString(cursor.getColumnIndex("song"));
        item.mSongId = cursor.getInt(cursor.getColumnIndex("song_id"));
        item.mIsRead = cursor.getInt(cursor.getColumnIndex("is_read")) == 1;
        return item;
    }

    /**
     * Matches by _id alone, so the item must carry the mId it was read back with from this table.
     */
    public synchronized void delete(MessageItem item) {
        if (database == null || !database.isOpen()) {
            return;
        }
        database.delete("notices", "_id=" + item.mId, null);
    }

    /**
     * Returns up to count notices of one type, newest timestamp first, with start acting as an
     * upper bound on _id. For type 101, start 50 and count 20 give the selection type=101 AND _id
     * < 50 with limit 20. Errors are logged, and the rows read before the failure are returned.
     */
    public synchronized ArrayList<MessageItem> loadList(int type, int start, int count) {
        ArrayList<MessageItem> list = new ArrayList<MessageItem>();
        if (database == null || !database.isOpen()) {
            return list;
        }
        // The selected columns depend on the notice type
        String[] columns = null;
        // Any other type leaves columns null, which makes the query return every column.
        switch (type) {
            case 101:
                columns = columnsFull;
                break;
            case 102:
                columns = giftColumns;
                break;
            case 103:
                columns = songColumns;
                break;
            case 97:
                columns = plainColumns;
                break;
            case 96:
                columns = songSubtypeColumns;
                break;
        }
        String selection = "type=" + type;
        // Zero or a negative start adds no _id bound.
        if (start > 0) {
            selection = selection + " AND _id < " + start;
        }
        Cursor cursor = null;
        try {
            // count becomes the LIMIT clause; rows are ordered by timestamp even though the start
            // bound filters on _id.
            cursor = database.query("notices", columns, selection, null, null, null, "timestamp DESC",
                    String.valueOf(count));
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    MessageItem item = null;
                    // The reader must match the projection chosen above, because each reader asks
                    // for its columns by name.
                    switch (type) {
                        case 101:
                            item = readCommentItem(cursor);
                            break;
                        case 102:
                            item = readGiftItem(cursor);
                            break;
                        case 103:
                            item = readSongItem(cursor);
                            break;
                        case 97:
                            item = readBasicItem(cursor);
                            break;
                        case 96:
                            item = readSongItem(cursor);
                            break;
                    }
                    list.add(item);
                }
            }
        } catch (Exception e) {
            AppLogger.logWarn("DB", e.toString());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * Same type-to-columns mapping as loadList, but reads only the newest row by timestamp;
     * returns null when the handle is closed, no row of that type exists, or the query fails.
     */
    public MessageItem loadLatest(int type) {
        MessageItem item = null;
        if (database == null || !database.isOpen()) {
            return item;
        }
        // The selected columns depend on the notice type
        String[] columns = null;
        switch (type) {
            case 101:
                columns = columnsFull;
                break;
            case 102:
                columns = giftColumns;
                break;
            case 103:
                columns = songColumns;
                break;
            case 97:
                columns = plainColumns;
                break;
            case 96:
                columns = songSubtypeColumns;
                break;
        }
        String selection = "type=" + type;
        Cursor cursor = null;
        try {
            cursor = database.query("notices", columns, selection, null, null, null, "timestamp DESC ", "1");
            if (cursor != null && cursor.moveToNext()) {
                switch (type) {
                    case 101:
                        item = readCommentItem(cursor);
                        break;
                    case 102:
                        item = readGiftItem(cursor);
                        break;
                    case 103:
                        item = readSongItem(cursor);
                        break;
                    case 97:
                        item = readBasicItem(cursor);
                        break;
                    case 96:
                        item = readSongItem(cursor);
                        break;
                }
            }
        } catch (Exception e) {
            AppLogger.logWarn("DB", e.toString());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return item;
    }
}
