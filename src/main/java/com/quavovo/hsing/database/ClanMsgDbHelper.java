/*
 * Stores clan messages in the clan_msg table of the logged-in database from DatabaseManager,
 * through a lazily created singleton. toContentValues and cursorToMessage map ClanMsgItem fields
 * to columns and back, and the save, update, list, latest and delete methods build on them. Writes
 * are synchronized on the helper and return silently when the database is missing or closed, while
 * the list and latest reads return null then. close clears the singleton and drops the database,
 * so the next getInstance builds a new helper.
 */
package com.quavovo.hsing.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.quavovo.hsing.model.ClanMsgItem;
import com.quavovo.hsing.utils.AppLogger;

import java.util.ArrayList;

public class ClanMsgDbHelper
{
    /**
     * Obtained once in the constructor and set to null only by close.
     */
    private SQLiteDatabase database;

    /**
     * Volatile so the double-checked locking in getInstance never hands out a half-built helper.
     */
    private static volatile ClanMsgDbHelper instance;

    private ClanMsgDbHelper(Context context)
    {
        database = DatabaseManager.getInstance(context).getLoginedDatabase();
    }

    /**
     * Only the first call uses the context. Later calls return the existing helper whatever
     * context is passed, until close clears it.
     */
    public static ClanMsgDbHelper getInstance(Context context)
    {
        if (instance == null)
        {
            synchronized (ClanMsgDbHelper.class)
            {
                if (instance == null)
                {
                    instance = new ClanMsgDbHelper(context);
                }
            }
        }
        return instance;
    }

    private ContentValues toContentValues(ClanMsgItem item)
    {
        ContentValues args = new ContentValues();
        args.put("type", item.mType);
        args.put("name", item.mName);
        args.put("uid", item.mUid);
        args.put("body", item.mBody);
        args.put("timestamp", item.mTime);
        // Read state is stored as 1 for read and 2 for unread, not 0, and cursorToMessage treats
        // only 1 as read.
        args.put("is_read", (item.mIsRead == true) ? 1 : 2);
        args.put("subtype", item.mSubType);
        args.put("clan_name", item.mClanName);
        args.put("clan_id", item.mClanId);
        args.put("reason", item.mReason);
        args.put("head_img", item.mHeadImg);
        args.put("answer", item.mAnswer);
        args.put("song_name", item.mSongName);
        args.put("song_id", item.mSongId);

        return args;
    }

    /**
     * Expects the cursor on a row and reads every column by name, so queries feeding it select all
     * columns, as the null projections below do.
     */
    private ClanMsgItem cursorToMessage(Cursor cursor)
    {
        ClanMsgItem item = new ClanMsgItem();
        item.mId = cursor.getInt(cursor.getColumnIndex("_id"));
        item.mType = cursor.getInt(cursor.getColumnIndex("type"));
        item.mName = cursor.getString(cursor.getColumnIndex("name"));
        item.mUid = cursor.getInt(cursor.getColumnIndex("uid"));
        item.mBody = cursor.getString(cursor.getColumnIndex("body"));
        item.mTime = cursor.getLong(cursor.getColumnIndex("timestamp"));
        item.mIsRead = (cursor.getInt(cursor.getColumnIndex("is_read")) == 1) ? true : false;
        item.mSubType = cursor.getInt(cursor.getColumnIndex("subtype"));
        item.mClanName = cursor.getString(cursor.getColumnIndex("clan_name"));
        item.mClanId = cursor.getInt(cursor.getColumnIndex("clan_id"));
        item.mReason = cursor.getString(cursor.getColumnIndex("reason"));
        item.mHeadImg = cursor.getString(cursor.getColumnIndex("head_img"));
        item.mAnswer = cursor.getString(cursor.getColumnIndex("answer"));
        item.mSongName = cursor.getString(cursor.getColumnIndex("song_name"));
        item.mSongId = cursor.getInt(cursor.getColumnIndex("song_id"));

        return item;
    }

    /**
     * Example: uid 5, subtype 1, clan 9, with an unanswered uid 5 row in clan 9, overwrites that
     * row; if the only uid 5 row is in clan 3, nothing matches and a new row is inserted.
     */
    public synchronized void saveMessage(ClanMsgItem item)
    {
        if (database == null || !database.isOpen())
        {
            return;
        }

        ContentValues values = toContentValues(item);

        // 该 uid 已有记录且 subtype 为 1 时，先尝试覆盖同一家族中尚无 answer 的记录，没有可覆盖的再插入
        if (existsForUid(item.mUid) && item.mSubType == 1)
        {
            // Every row with this subtype, clan_id and uid and no answer is overwritten. The
            // insert is skipped whenever at least one row changed.
            if (0 < database.update("clan_msg", values, "subtype=? AND clan_id=? AND uid=? AND answer IS NULL "
                    , new String[]{String.valueOf(item.mSubType), String.valueOf(item.mClanId), String.valueOf(item.mUid)}))
            {
                return;
            }
        }

        // Reached when the uid has no row yet, the subtype is not 1, or the update matched
        // nothing.
        database.insert("clan_msg", null, values);
    }

    /**
     * Matches on mId, so the item needs the id that cursorToMessage fills in; every mapped column
     * is rewritten, and an unknown id changes nothing.
     */
    public synchronized void updateMessage(ClanMsgItem item)
    {
        if (database == null || !database.isOpen())
        {
            return;
        }

        ContentValues values = toContentValues(item);

        database.update("clan_msg", values, "_id=? "
                , new String[]{String.valueOf(item.mId)});

    }

    /**
     * Returns a page of at most 20 rows, newest timestamp first; lastId above 0 keeps only rows
     * whose _id is below it, and 0 or less starts from the newest. Null means the database is
     * unavailable or the query threw before the list was made.
     */
    public ArrayList<ClanMsgItem> listMessagesBefore(final int lastId)
    {
        if (database == null || !database.isOpen())
        {
            return null;
        }

        Cursor cursor = null;
        ArrayList<ClanMsgItem> result = null;

        try
        {
            String selection = null;
            String[] ids = null;
            if (lastId > 0)
            {
                selection = "_id < ? ";
                ids = new String[]{String.valueOf(lastId)};
            }

            cursor = database.query("clan_msg", null, selection, ids,
                    null, null, "timestamp DESC ", String.valueOf(20));

            if (cursor != null)
            {
                result = new ArrayList<ClanMsgItem>();
                while (cursor.moveToNext())
                {
                    ClanMsgItem item = cursorToMessage(cursor);
                    result.add(item);
                }
            }
        } catch (Exception e)
        {
            // Exceptions are logged and swallowed, so a failure mid-loop returns the rows read so
            // far.
            AppLogger.logWarn("DB", e.toString());
        } finally
        {
            // The finally block closes the cursor on success and on failure alike.
            if (cursor != null && !cursor.isClosed())
            {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Deletes by mId alone; other fields of the item are ignored.
     */
    public synchronized void deleteMessage(final ClanMsgItem item)
    {
        if (database == null || !database.isOpen())
        {
            return;
        }

        database.delete("clan_msg", "_id =? ", new String[]{
                String.valueOf(item.mId)});
    }

    /**
     * Gives the single row with the newest timestamp, or null when the table is empty, the
     * database is unavailable or the query fails.
     */
    public ClanMsgItem queryLatestMessage()
    {
        if (database == null || !database.isOpen())
        {
            return null;
        }

        Cursor cursor = null;
        ClanMsgItem item = null;

        try
        {
            cursor = database.query("clan_msg", null, null, null,
                    null, null, "timestamp DESC ", "1");

            if (cursor != null)
            {
                if (cursor.moveToNext())
                {
                    item = cursorToMessage(cursor);
                }
            }
        } catch (Exception e)
        {
            AppLogger.logWarn("DB", e.toString());
        } finally
        {
            if (cursor != null && !cursor.isClosed())
            {
                cursor.close();
            }
        }

        return item;
    }

    public synchronized void deleteAllMessages()
    {
        if (database == null || !database.isOpen())
        {
            return;
        }

        // Null selection removes every row; the table itself stays.
        database.delete("clan_msg", null, null);
    }

    /**
     * The singleton is cleared before the null check, so even a helper without a database is
     * dropped; after close, the guarded methods on this old helper return early.
     */
    public void close()
    {
        instance = null;
        if (null == database)
        {
            return;
        }

        database.close();
        database = null;
    }


    /**
     * True when at least one row carries the uid, whatever its subtype or clan; false when none
     * does or the query throws.
     */
    public boolean existsForUid(int uid)
    {
        Cursor cursor = null;
        try
        {
            StringBuffer sql = new StringBuffer();
            sql.append("select ").append("uid").append(" from ")
                    .append("clan_msg").append(" where ")
                    .append("uid").append(" =?");

            cursor = database.rawQuery(sql.toString(), new String[]{String.valueOf(uid)});
            if (cursor != null && cursor.getCount() > 0)
            {
                return true;
            }
        } catch (Exception e)
        {
            // Errors are logged at verbose level and the method falls through to false.
            Log.v("DB", e.toString());
        } finally
        {
            if (cursor != null && !cursor.isClosed())
            {
                cursor.close();
            }
        }

        return false;
    }

}
