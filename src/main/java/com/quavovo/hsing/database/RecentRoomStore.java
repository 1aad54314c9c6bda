/*
 * Keeps a history of visited rooms in the "recent_kroom" table, one row per rid, with a timestamp
 * that orders rooms by last save. saveRoom checks exists and then either updates or inserts,
 * stamping the current time either way; loadRooms reads rows back newest first and rebuilds each
 * KRoom through readRoom. Each method that queries or writes first calls openDatabase, which
 * fetches the handle from DatabaseManager again. Most failures are logged and turned into 0, false
 * or an empty list.
 */
package com.quavovo.hsing.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.model.KRoom;
import com.quavovo.hsing.utils.AppLogger;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description: 最近房间数据库
 */
public class RecentRoomStore {
    private static volatile RecentRoomStore instance;
    private SQLiteDatabase database;

    /**
     * Re-fetches the handle on every call and reports whether one came back; callers return a
     * default value when it is null.
     */
    private boolean openDatabase() {
        DatabaseManager manager = DatabaseManager.getInstance(HSingApplication.getInstance());
        database = manager.getLoginedDatabase();
        return database != null;
    }

    private RecentRoomStore() {
        openDatabase();
    }

    /**
     * Double-checked locking; the application object supplies the context, so no argument is
     * needed.
     */
    public static RecentRoomStore getInstance() {
        if (instance == null) {
            synchronized (RecentRoomStore.class) {
                if (instance == null) {
                    instance = new RecentRoomStore();
                }
            }
        }
        return instance;
    }

    /**
     * timestamp is added separately by insertRoom and updateRoom, and _id is not set. country_zone
     * is written as an Integer and turned back into a string in readRoom.
     */
    private ContentValues toContentValues(KRoom room) {
        ContentValues values = new ContentValues();
        values.put("rid", room.getRid());
        values.put("json", room.getJson());
        values.put("pic_url", room.getPic_url());
        values.put("rname", room.getRname());
        values.put("intro", room.getIntro());
        values.put("type", room.getType());
        values.put("room_type", room.getRoom_type());
        values.put("passwd", room.getPasswd());
        values.put("bulletin", room.getBulletin());
        values.put("owner", room.getOwner());
        values.put("total", room.getTotal());
        values.put("users", room.getUsers());
        values.put("country_zone", Integer.valueOf(room.getCountryZone()));
        return values;
    }

    /**
     * Overwrites every column of the row with this rid and refreshes its timestamp, moving it to
     * the front of loadRooms; returns the rows changed.
     */
    private int updateRoom(KRoom room) {
        if (!openDatabase())
            return 0;
        ContentValues values = toContentValues(room);
        values.put("timestamp", System.currentTimeMillis());
        return database.update("recent_kroom", values, "rid=?", new String[] { String.valueOf(room.getRid()) });
    }

    /**
     * After this, the next call on any store re-fetches a handle through openDatabase.
     */
    public void close() {
        instance = null;
        if (database != null) {
            database.close();
            database = null;
        }
    }

    /**
     * A query error is logged and reported as false, which makes saveRoom insert.
     */
    private boolean exists(int rid) {
        if (!openDatabase())
            return false;
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("select rid from recent_kroom where rid = ?", new String[] { String.valueOf(rid) });
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    return true;
                }
            }
        } catch (Exception e) {
            AppLogger.logWarn("DB", e.toString());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return false;
    }

    /**
     * Parses the stored json, then overwrites its fields with the separate columns, so the columns
     * win over differing values inside the json. On a JSONException it returns null, which
     * loadRooms skips.
     */
    private KRoom readRoom(Cursor cursor) {
        KRoom room = null;

        String json = cursor.getString(cursor.getColumnIndex("json"));
        int rid = cursor.getInt(cursor.getColumnIndex("rid"));
        String pic_url = cursor.getString(cursor.getColumnIndex("pic_url"));
        String rname = cursor.getString(cursor.getColumnIndex("rname"));
        String intro = cursor.getString(cursor.getColumnIndex("intro"));
        int type = cursor.getInt(cursor.getColumnIndex("type"));
        String room_type = cursor.getString(cursor.getColumnIndex("room_type"));
        String passwd = cursor.getString(cursor.getColumnIndex("passwd"));
        String bulletin = cursor.getString(cursor.getColumnIndex("bulletin"));
        int owner = cursor.getInt(cursor.getColumnIndex("owner"));
        int total = cursor.getInt(cursor.getColumnIndex("total"));
        long users = cursor.getLong(cursor.getColumnIndex("users"));
        int country_zone = cursor.getInt(cursor.getColumnIndex("country_zone"));

        try {
            room = KRoom.parseToKRoom(new JSONObject(json));
            room.setRid(rid);
            room.setPic_url(pic_url);
            room.setRname(rname);
            room.setIntro(intro);
            room.setType(type);
            room.setRoom_type(room_type);
            room.setPasswd(passwd);
            room.setBulletin(bulletin);
            room.setOwner(owner);
            room.setTotal(total);
            room.setUsers(users);
            room.setCountryZone(String.valueOf(country_zone));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return room;
    }

    /**
     * Returns the new row id, -1 if SQLite rejects the insert, or 0 when no handle is available.
     */
    private long insertRoom(KRoom room) {
        if (!openDatabase())
            return 0;
        ContentValues values = toContentValues(room);
        values.put("timestamp", System.currentTimeMillis());
        return database.insert("recent_kroom", null, values);
    }

    /**
     * Changes only pic_url; the timestamp stays, so the room keeps its place in loadRooms order.
     */
    public int updatePicUrl(KRoom room) {
        if (!openDatabase())
            return 0;
        ContentValues values = new ContentValues();
        values.put("pic_url", room.getPic_url());
        return database.update("recent_kroom", values, "rid=?", new String[] { String.valueOf(room.getRid()) });
    }

    /**
     * Two saves of the same rid leave one row carrying the later timestamp.
     */
    public void saveRoom(KRoom room) {
        if (exists(room.getRid())) {
            updateRoom(room);
        } else {
            insertRoom(room);
        }
    }

    /**
     * Updates users without touching the timestamp; errors are only logged.
     */
    public void updateUsers(int rid, int users) {
        if (!openDatabase())
            return;
        try {
            String sql = "UPDATE recent_kroom SET users = " + users + " WHERE rid = " + rid;
            database.execSQL(sql);
        } catch (Exception e) {
            AppLogger.logWarn("DB", e.toString());
        }
    }

    /**
     * 查询最近房间
     * @param count 返回条数（仅在 roomTypes 为 null 时生效）
     * @param roomTypes 房间类型
     */
    public ArrayList<KRoom> loadRooms(int count, String roomTypes) {
        // With roomTypes set, count is ignored and every row of that room_type is returned, newest
        // first; with null, the newest count rows of any type are returned.
        ArrayList<KRoom> list = new ArrayList<KRoom>();
        if (!openDatabase())
            return list;
        Cursor cursor = null;
        try {
            if (roomTypes !=null) {
                String sql = "SELECT * FROM recent_kroom where room_type=? order by timestamp desc";
                cursor = database.rawQuery(sql, new String[]{roomTypes});
            } else {
                cursor = database.query("recent_kroom", null, null, null, null, null, "timestamp DESC ", String.valueOf(count));
            }
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    KRoom room = readRoom(cursor);
                    if (room != null) {
                        list.add(room);
                    }
                }
                // The finally block checks isClosed, so closing here does not close twice.
                cursor.close();
            }
        } catch (Exception e) {
            AppLogger.logWarn("DB", e.toString());
        }
        finally {
            if( cursor != null && !cursor.isClosed() )
                cursor.close();
        }
        return list;
    }

    //根据字段删除数据
    public int deleteByType(String roomType) {
        // Returns the number of rows removed, 0 on error or without a handle.
        if (!openDatabase())
            return 0;
        int result = 0;
        try {
            result = database.delete("recent_kroom", "room_type =? ", new String[]{roomType});
        } catch (Exception e) {
            AppLogger.logWarn("DB", e.toString());
        }
        return result;
    }

    /**
     * Returns the number of rows removed for rid, 0 when none matched, on error or without a
     * handle.
     */
    public int deleteRoom(int rid) {
        if (!openDatabase())
            return 0;
        int result = 0;
        try {
            result = database.delete("recent_kroom", "rid =? ", new String[]{String.valueOf(rid)});
        } catch (Exception e) {
            AppLogger.logWarn("DB", e.toString());
        }
        return result;
    }
}
