/*
 * Persists chat messages in the message table of DatabaseManager's logged-in database through a
 * lazily created singleton. toContentValues and cursorToMessage convert IMMessage to and from
 * rows, and the other methods insert, change status or read flags, delete, and page through
 * history by conversation or group. Each public method first calls isDatabaseAvailable, which logs
 * a warning and makes the method return -1, 0, null or the given bound when the database is
 * missing or closed. resetInstance only drops the singleton, so the next getInstance builds a
 * helper that fetches the database again.
 */
package com.quavovo.hsing.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.quavovo.hsing.model.IMMessage;
import com.quavovo.hsing.utils.AppLogger;

import java.util.ArrayList;

import org.json.JSONObject;

public class IMMessageDbHelper
{
    /**
     * Obtained once in the constructor; nothing in this class replaces or closes it.
     */
    private SQLiteDatabase database;

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built helper.
     */
    private static volatile IMMessageDbHelper instance;

    private IMMessageDbHelper(Context context)
    {
        database = DatabaseManager.getInstance(context).getLoginedDatabase();
    }

    /**
     * Only the first call's context is used; later calls return the cached helper until
     * resetInstance.
     */
    public static IMMessageDbHelper getInstance(Context context)
    {
        if (instance == null)
        {
            synchronized (IMMessageDbHelper.class)
            {
                if (instance == null)
                {
                    instance = new IMMessageDbHelper(context);
                }
            }
        }
        return instance;
    }

    /**
     * Shared guard for the public methods; logs each time the database is missing or closed.
     */
    private boolean isDatabaseAvailable()
    {
        boolean available = database != null && database.isOpen();
        if (!available)
        {
            AppLogger.logWarn("IMMessageDbHelper", "db is not available.");
        }
        
        return available;
    }
    
    /**
     * Clears only the static reference; helpers already handed out keep their database.
     */
    public void resetInstance()
    {
        instance = null;
    }

    /**
     * Returns -1 when the database is unavailable, 0 for a null message, otherwise the result of
     * insert, which is the new row id or -1 on failure.
     */
    public long insertMessage(IMMessage message)
    {
        if (!isDatabaseAvailable())
        {
            return -1L;
        }
        
        if (message == null)
        {
            AppLogger.debug("IMMessageDbHelper", "insert imm null.");
            return 0L;
        }
        
        AppLogger.debug("IMMessageDbHelper", "insert imm " + message.toString());
        
        ContentValues values = toContentValues(message);
        return database.insert("message", null, values);
    }

    /**
     * Returns the number of rows changed, 0 when no row has that id or the database is
     * unavailable.
     */
    public int updateStatus(long id, int newStatus)
    {
        if (!isDatabaseAvailable())
        {
            return 0;
        }
        
        ContentValues values = new ContentValues();
        values.put("status", newStatus);
        int count = database.update("message", values, "_id=?", new String[]
                { String.valueOf(id) });
        return count;
    }

    /**
     * Returns null for a null or empty cursor, which is how queryLatestByOppositeId reports no
     * match; otherwise it reads the row the caller has positioned on.
     */
    private IMMessage cursorToMessage(Cursor cursor)
    {
        IMMessage message = null;
        if (cursor != null && cursor.getCount() > 0)
        {
            int id = cursor.getInt(cursor.getColumnIndex("_id"));
            int groupId = cursor.getInt(cursor.getColumnIndex("group_id"));
            int oppositeId = cursor.getInt(cursor.getColumnIndex("opposite_id"));
            int speakerId = cursor.getInt(cursor.getColumnIndex("speak_id"));
            String speakerName = cursor.getString(cursor.getColumnIndex("speak_name"));
            int type = cursor.getInt(cursor.getColumnIndex("type"));
            int status = cursor.getInt(cursor.getColumnIndex("status"));
            String body = cursor.getString(cursor.getColumnIndex("body"));
            long tag = cursor.getLong(cursor.getColumnIndex("filetag"));
            long duration = cursor.getLong(cursor.getColumnIndex("duration"));
            long size = cursor.getLong(cursor.getColumnIndex("size"));
            int read = cursor.getInt(cursor.getColumnIndex("read"));
            int errorCode = cursor.getInt(cursor.getColumnIndex("error_code"));
            long timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
            int deprecatedFlag = cursor.getInt(cursor.getColumnIndex("deprecated"));
            String info = cursor.getString(cursor.getColumnIndex("info"));

            // Only a stored 1 counts as deprecated; toContentValues writes null for false.
            boolean deprecated = deprecatedFlag == 1;

            message = new IMMessage();
            message._id = id;
            message.groupId = groupId;
            message.oppositeId = oppositeId;
            message.speakerId = speakerId;
            message.speakerName = speakerName;
            message.type = type;
            message.status = status;
            message.info = info;

            // vipSubType comes from the "subType" key of the info JSON, 0 when the key is absent;
            // when parsing throws, the error is printed and vipSubType keeps its default.
            try
            {
                JSONObject o = new JSONObject(info);
                message.vipSubType = o.optInt("subType");
            } catch (Exception e)
            {
                e.printStackTrace();
            }
            message.body = body;
            message.fileTag = tag;
            message.duration = duration;
            message.size = size;
            message.read = read;
            message.errorCode = errorCode;
            message.timestamp = timestamp;
            message.deprecated = deprecated;
        }

        return message;
    }

    /**
     * 把状态为 7 的消息改为状态 6
     */
    public void resetSendingStatus()
    {
        if (!isDatabaseAvailable())
        {
            return;
        }

        // Covers every row in the table regardless of conversation, and the count is not returned.
        ContentValues values = new ContentValues();
        int status = 6;
        values.put("status", status);
        database.update("message", values, "status=?", new String[]
                { String.valueOf(7) });
    }

    /**
     * Omits _id, so an insert lets the database assign one.
     */
    public static ContentValues toContentValues(IMMessage message)
    {
        ContentValues args = new ContentValues();
        args.put("group_id", message.groupId);
        args.put("opposite_id", message.oppositeId);
        args.put("speak_id", message.speakerId);
        args.put("speak_name", message.speakerName);
        args.put("type", message.type);
        args.put("status", message.status);
        args.put("body", message.body);
        args.put("info", message.info);
        args.put("filetag", message.fileTag);
        args.put("duration", message.duration);
        args.put("size", message.size);
        args.put("read", message.read);
        args.put("error_code", message.errorCode);
        args.put("timestamp", message.timestamp);
        // False is stored as null rather than 0; cursorToMessage reads anything but 1 back as
        // false.
        args.put("deprecated", message.deprecated == true ? 1 : null);
        return args;
    }

    /**
     * 获取以此会话的最后一条信息（不含 type 为 39 的消息）
     */
    public IMMessage queryLatestByOppositeId(int oppositeId)
    {
        if (!isDatabaseAvailable())
        {
            return null;
        }

        Cursor cursor = null;
        IMMessage message = null;
        try
        {
            // Excludes type 39 and keeps only the newest row by timestamp for the conversation.
            cursor = database.query("message", null,
                    "type !=? AND opposite_id = ?",
                    new String[] { String.valueOf(39), String.valueOf(oppositeId) },
                    null, null, "timestamp DESC ",
                    " 1");
            
            // Moves onto the row only when one exists; an empty cursor leaves cursorToMessage to
            // return null.
            if (cursor != null && cursor.getCount() > 0)
            {
                cursor.moveToNext();
            }
            
            message = cursorToMessage(cursor);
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

        return message;
    }
    
    /**
     * 根据会话id，删除历史消息
     */
    public int deleteByOppositeId(int oppositeId)
    {
        if (!isDatabaseAvailable())
        {
            return 0;
        }

        // Matches on opposite_id only and returns the number of rows removed.
        int nRet = database.delete("message", "opposite_id=?",
                new String[] { String.valueOf(oppositeId) });
        
        return nRet;
    }
    
    /**
     * 删除一条历史消息
     */
    public int deleteById(long id)
    {
        if (!isDatabaseAvailable())
        {
            return 0;
        }
        
        int nRet = database.delete("message", "_id=?",
                new String[] { String.valueOf(id) });
        return nRet;
    }

    /**
     * Loads up to nCount messages older than the bound, for a group when groupId is nonzero, else
     * for the conversation, and appends them oldest first. The timestamp argument is compared
     * against _id, not the timestamp column. Example: ids 1 to 50, nCount 20, bound 0 yields ids
     * 31 to 50 and returns 31; passing 31 next yields 11 to 30 and returns 11.
     */
    public long queryHistory(int groupId, int oppositeId, int nCount, long timestamp, ArrayList<IMMessage> messages)
    {
        if (!isDatabaseAvailable())
        {
            return timestamp;
        }

        Cursor cursor = null;
        IMMessage message = null;
        long lastId = timestamp;
        try
        {
            if (groupId == 0)
            {
                // The bound and nCount are concatenated into the SQL as numbers; only the id is a
                // bound parameter.
                String condition = timestamp > 0L ? " and _id<" + timestamp : "";
                String sql = "select * from (";
                sql += "select * from message where (opposite_id=? " + condition + ")"
                        + " order by _id desc limit " + nCount;
                sql += ")";
                // The inner query picks the newest nCount rows by _id, and the outer one reverses
                // them to ascending order for display.
                sql += " order by _id asc";

                cursor = database.rawQuery(sql, new String[]
                        { String.valueOf(oppositeId) });
            } else
            {
                String condition = timestamp > 0L ? " and _id<" + timestamp : "";
                String sql = "select * from (";
                sql += "select * from message where (group_id=? " + condition + ")"
                        + " order by _id desc limit " + nCount;
                sql += ")";
                sql += " order by _id asc";

                cursor = database.rawQuery(sql, new String[]
                        { String.valueOf(groupId) });
            }

            if (cursor == null)
            {
                return lastId;
            }

            if (messages == null)
            {
                messages = new ArrayList<IMMessage>();
            }

            while (cursor.moveToNext())
            {
                message = cursorToMessage(cursor);
                messages.add(message);
            }

            // Takes the _id of the list's first element, which for a list empty on entry is the
            // oldest row read; with no rows the input bound is returned unchanged.
            if (messages != null && !messages.isEmpty())
            {
                message = messages.get(0);
                if (message != null)
                {
                    lastId = message._id;
                }
            }
        } catch (Exception e)
        {
            // On failure the bound reached so far is returned, and the list may hold some of the
            // rows.
            AppLogger.logWarn("DB", e.toString());
        } finally
        {
            if (cursor != null && !cursor.isClosed())
            {
                cursor.close();
            }
        }

        return lastId;
    }

    /**
     * Flips read from 2 to 1 for one conversation, leaving rows already at 1 alone, and returns
     * how many changed.
     */
    public int markReadByOppositeId(int oppositeId)
    {
        if (!isDatabaseAvailable())
        {
            return 0;
        }

        ContentValues values = new ContentValues();
        values.put("read", 1);

        int count = database.update("message", values, "opposite_id=? and read=?", new String[]
                { String.valueOf(oppositeId), String.valueOf(2) });
        return count;
    }
   
}
