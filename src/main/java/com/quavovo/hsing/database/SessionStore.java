package com.quavovo.hsing.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.model.ClanMsgItem;
import com.quavovo.hsing.model.IMMessage;
import com.quavovo.hsing.model.MessageItem;
import com.quavovo.hsing.model.SessionItem;
import com.quavovo.hsing.utils.AppLogger;
import com.quavovo.hsing.utils.FriendManager;

import java.util.ArrayList;

/**
 * The session list, table "session" of the logged-in database. Chats (types below 94) have one row
 * per uid; clan (94), announcement (95), notices (96, 97, 101-103) and the "say hi" folder (99) have
 * one row per type. A chat started by a user the current user does not follow is a hi session
 * (is_hi 1): it is listed under the type-99 folder row instead of the main list.
 */
public class SessionStore {
    private static final int TYPE_CLAN = 94;
    private static final int TYPE_HI = 99;

    private static volatile SessionStore instance;
    private SQLiteDatabase database;

    private SessionStore(Context context) {
        database = DatabaseManager.getInstance(context).getLoginedDatabase();
    }

    /**
     * Only the first caller's context is used.
     */
    public static SessionStore getInstance(Context context) {
        if (instance == null) {
            synchronized (SessionStore.class) {
                if (instance == null) {
                    instance = new SessionStore(context);
                }
            }
        }
        return instance;
    }

    public void releaseInstance() {
        instance = null;
    }

    private boolean isDbAvailable() {
        boolean available = database != null && database.isOpen();
        if (!available) {
            AppLogger.logWarn("SessionStore", "db is not available.");
        }
        return available;
    }

    private static boolean isChatType(int type) {
        return type < TYPE_CLAN;
    }

    private SessionItem readItem(Cursor cursor) {
        SessionItem item = new SessionItem();
        item.mId = cursor.getInt(cursor.getColumnIndex("_id"));
        item.mType = cursor.getInt(cursor.getColumnIndex("type"));
        item.mName = cursor.getString(cursor.getColumnIndex("name"));
        item.mUid = cursor.getInt(cursor.getColumnIndex("uid"));
        item.mTime = cursor.getLong(cursor.getColumnIndex("timestamp"));
        item.mBody = cursor.getString(cursor.getColumnIndex("body"));
        item.mSpeakUid = cursor.getInt(cursor.getColumnIndex("sperk_uid"));
        item.mUnReadCount = cursor.getInt(cursor.getColumnIndex("unread_count"));
        return item;
    }

    private ArrayList<SessionItem> query(String selection, String[] args, String limit) {
        ArrayList<SessionItem> list = new ArrayList<SessionItem>();
        if (!isDbAvailable()) {
            return list;
        }
        Cursor cursor = null;
        try {
            cursor = database.query("session", null, selection, args, null, null, "timestamp DESC", limit);
            while (cursor != null && cursor.moveToNext()) {
                list.add(readItem(cursor));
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
     * The row a new item of this type and uid goes to: the chat row of the uid, or the row of the
     * type for every other type. Returns null when there is none.
     */
    private Cursor findRow(int type, int uid) {
        if (isChatType(type)) {
            return database.query("session", new String[] { "_id", "unread_count", "is_hi" },
                    "type < ? AND uid = ?", new String[] { String.valueOf(TYPE_CLAN), String.valueOf(uid) },
                    null, null, null, "1");
        }
        return database.query("session", new String[] { "_id", "unread_count", "is_hi" },
                "type = ?", new String[] { String.valueOf(type) }, null, null, null, "1");
    }

    /**
     * Adds the item or updates its row. A positive mUnReadCount is taken as the unread count; else
     * the count goes up by one unless the current user spoke. A new chat spoken by a user the
     * current user does not follow becomes a hi session; a chat the current user speaks in is a
     * hi session no more, and the folder row then shows the newest hi session left (or goes).
     * Returns true when an incoming message was stored as a hi session, so the caller refreshes
     * the folder row.
     */
    public synchronized boolean save(SessionItem item) {
        if (!isDbAvailable() || item == null) {
            return false;
        }
        // The folder row of a chat that left the hi sessions before the row came (its user's
        // follow came in between) is not made.
        if (item.mType == TYPE_HI && getLatest(true) == null) {
            return false;
        }
        int myUid = HSingApplication.getInstance().getUid();
        boolean mine = item.mSpeakUid == myUid;
        boolean chat = isChatType(item.mType);
        Cursor cursor = null;
        try {
            cursor = findRow(item.mType, item.mUid);
            ContentValues values = new ContentValues();
            values.put("type", item.mType);
            values.put("name", item.mName);
            values.put("uid", item.mUid);
            values.put("timestamp", item.mTime);
            values.put("body", item.mBody);
            values.put("sperk_uid", item.mSpeakUid);
            boolean hi;
            if (cursor != null && cursor.moveToNext()) {
                int id = cursor.getInt(0);
                int unread = cursor.getInt(1);
                hi = chat && !mine && cursor.getInt(2) == 1;
                if (item.mUnReadCount > 0) {
                    unread = item.mUnReadCount;
                } else if (!mine) {
                    unread++;
                }
                values.put("unread_count", unread);
                values.put("is_hi", hi ? 1 : 0);
                database.update("session", values, "_id = ?", new String[] { String.valueOf(id) });
                // A hi chat the current user answers leaves the folder; the folder row follows
                // what is left in it, as after a follow.
                if (chat && mine && cursor.getInt(2) == 1) {
                    updateHiSession(getHiUnreadTotal());
                }
            } else {
                hi = chat && !mine && !FriendManager.getInstance().isFocused(item.mUid);
                int unread = item.mUnReadCount > 0 ? item.mUnReadCount : (mine ? 0 : 1);
                values.put("unread_count", unread);
                values.put("is_hi", hi ? 1 : 0);
                item.mId = (int) database.insert("session", null, values);
            }
            return hi;
        } catch (Exception e) {
            AppLogger.logWarn("DB", e.toString());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return false;
    }

    public synchronized void deleteSession(int id) {
        if (!isDbAvailable()) {
            return;
        }
        database.delete("session", "_id = ?", new String[] { String.valueOf(id) });
    }

    /**
     * Every session not inside the hi folder, the folder row included, newest first.
     */
    public ArrayList<SessionItem> getNonHiSessions() {
        return query("is_hi IS NULL OR is_hi != 1", null, null);
    }

    /**
     * The sessions inside the hi folder, newest first.
     */
    public ArrayList<SessionItem> getHiSessions() {
        return query("is_hi = 1", null, null);
    }

    /**
     * The newest hi session (hi true) or the newest other session (hi false); null when none.
     */
    public SessionItem getLatest(boolean hi) {
        ArrayList<SessionItem> list = hi ? query("is_hi = 1", null, "1")
                : query("is_hi IS NULL OR is_hi != 1", null, "1");
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Sum of the unread counts of the hi sessions (hi true) or of the other sessions (hi false),
     * leaving out the session of uid.
     */
    public int getUnreadCount(int uid, boolean hi) {
        int total = 0;
        ArrayList<SessionItem> list = hi ? getHiSessions() : getNonHiSessions();
        for (SessionItem item : list) {
            if (item.mUid != uid || !isChatType(item.mType)) {
                total += item.mUnReadCount;
            }
        }
        return total;
    }

    public int getHiUnreadTotal() {
        int total = 0;
        for (SessionItem item : getHiSessions()) {
            total += item.mUnReadCount;
        }
        return total;
    }

    public synchronized void updateUnreadCount(int id, int count) {
        if (!isDbAvailable()) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("unread_count", count);
        database.update("session", values, "_id = ?", new String[] { String.valueOf(id) });
    }

    /**
     * Brings the hi folder row up to date after hi sessions changed: sessions of users now
     * followed leave the folder, the folder row takes the given unread count and the text of the
     * newest remaining hi session, and is removed when no hi session is left.
     */
    public synchronized void updateHiSession(int unreadCount) {
        if (!isDbAvailable()) {
            return;
        }
        for (SessionItem item : getHiSessions()) {
            if (FriendManager.getInstance().isFocused(item.mUid)) {
                ContentValues values = new ContentValues();
                values.put("is_hi", 0);
                database.update("session", values, "_id = ?", new String[] { String.valueOf(item.mId) });
            }
        }
        SessionItem latest = getLatest(true);
        if (latest == null) {
            database.delete("session", "type = ?", new String[] { String.valueOf(TYPE_HI) });
            return;
        }
        ContentValues values = new ContentValues();
        values.put("unread_count", unreadCount);
        values.put("name", latest.mName);
        values.put("uid", latest.mUid);
        values.put("body", latest.mName + ": " + latest.mBody);
        values.put("timestamp", latest.mTime);
        database.update("session", values, "type = ?", new String[] { String.valueOf(TYPE_HI) });
    }

    /**
     * Sets the text of the clan row from the newest stored clan message, or removes the row when
     * none is left.
     */
    public synchronized void updateClanSession() {
        if (!isDbAvailable()) {
            return;
        }
        ClanMsgItem latest = ClanMsgDbHelper.getInstance(HSingApplication.getInstance()).queryLatestMessage();
        if (latest == null) {
            database.delete("session", "type = ?", new String[] { String.valueOf(TYPE_CLAN) });
            return;
        }
        ContentValues values = new ContentValues();
        values.put("name", latest.mName);
        values.put("uid", latest.mUid);
        values.put("body", latest.mBody);
        values.put("timestamp", latest.mTime);
        database.update("session", values, "type = ?", new String[] { String.valueOf(TYPE_CLAN) });
    }

    /**
     * Sets the text of the row of the message's type from the newest stored notice of that type,
     * or removes the row when none is left.
     */
    public synchronized void updateFromMessage(MessageItem message) {
        if (!isDbAvailable() || message == null) {
            return;
        }
        MessageItem latest = MessageStore.getInstance(HSingApplication.getInstance()).loadLatest(message.mType);
        if (latest == null) {
            database.delete("session", "type = ?", new String[] { String.valueOf(message.mType) });
            return;
        }
        ContentValues values = new ContentValues();
        values.put("name", latest.mName);
        values.put("uid", latest.mUid);
        values.put("body", latest.mBody);
        values.put("timestamp", latest.mTime);
        database.update("session", values, "type = ?", new String[] { String.valueOf(message.mType) });
    }

    /**
     * Sets the text of the chat row of the uid from the newest stored message with that user; the
     * text is emptied when no message is left.
     */
    public synchronized void updateLastMessage(int uid) {
        if (!isDbAvailable()) {
            return;
        }
        IMMessage latest = IMMessageDbHelper.getInstance(HSingApplication.getInstance()).queryLatestByOppositeId(uid);
        ContentValues values = new ContentValues();
        if (latest == null) {
            values.put("body", "");
        } else {
            values.put("body", latest.displayBody());
            values.put("timestamp", latest.timestamp);
            values.put("sperk_uid", latest.speakerId);
        }
        database.update("session", values, "type < ? AND uid = ?",
                new String[] { String.valueOf(TYPE_CLAN), String.valueOf(uid) });
    }
}
