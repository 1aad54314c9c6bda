/*
 * Caches user profiles in the "user_info" table of the shared public database, one lookup per uid.
 * Building the singleton prunes rows whose modify stamp is seven days old or more, and also asks
 * PhotoAlbumDao to prune its expired photos, so the first getInstance call pays for both cleanups.
 * toContentValues and cursorToUserInfo map the same columns in both directions. insertUserInfo and
 * updateUserInfo stamp modify with the current time, which is what keeps a row from expiring. The
 * public data methods are synchronized on the instance and return null, false or -1 when the
 * database is missing or closed.
 */
package com.quavovo.hsing.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.quavovo.hsing.model.UserInfo;
import com.quavovo.hsing.utils.AppLogger;

/**
 * 用户资料信息的存储
 */
public class UserInfoStore {
    
    /**
     * Volatile so the double-checked locking in getInstance sees a fully constructed store,
     * including the cleanup already done in the constructor.
     */
    private static volatile UserInfoStore instance = null;
    
    private SQLiteDatabase database;
    /**
     * Used only during construction, to reach DatabaseManager and PhotoAlbumDao.
     */
    private Context context;
    
    private UserInfoStore(Context context) {
        
        this.context = context;
        this.database = DatabaseManager.getInstance(this.context).getPublicDatabase();
        
        // 删除用户资料缓存
        deleteExpiredUsers();
        
        // Runs on every construction, including the new store built after releaseInstance.
        PhotoAlbumDao.getInstance(this.context).deleteExpiredPhotos();
    }
    
    /**
     * 得到唯一实例
     * 
     * @param context 上下文
     */
    public static UserInfoStore getInstance(Context context) {
        // Double-checked locking: only the first caller's context decides the database, and the
        // expiry cleanup runs once per instance.
        if (instance == null) {
            synchronized (UserInfoStore.class) {
                if (instance == null) {
                    instance = new UserInfoStore(context);
                }
            }
        }
        
        return instance;
    }
    
    /**
     * 删除过期的用户资料信息数据
     */
    private void deleteExpiredUsers() {
        if (database == null || !database.isOpen()) {
            return;
        }
        
        try {
            // 7 * 24 * 60 * 60 * 1000 = 604,800,000 ms, which still fits in an int before being
            // subtracted from the long clock. Rows with modify <= now - 604,800,000 are deleted,
            // so a row stamped exactly seven days ago is removed.
            long expire = System.currentTimeMillis() - 7 * 24 * 60 * 60 * 1000; // 7天过期  
            int count = database.delete("user_info", "modify <= ?", new String[] { String.valueOf(expire) }); 
            
            AppLogger.info("TEST", "delete userinfo over 7 days, count "+count);
        } catch (Exception e) {
            AppLogger.logWarn("DB", e.toString());
        } 
    }
    
    /**
     * modify is taken from the object as is; insertUserInfo and updateUserInfo set it just before
     * calling this.
     */
    private ContentValues toContentValues(UserInfo userInfo) {
        ContentValues values = new ContentValues();
        values.put("uid", userInfo.uid);
        values.put("mobile", userInfo.mobile);
        values.put("sex", userInfo.sex);
        values.put("nick", userInfo.nick);
        values.put("sign", userInfo.sign);
        values.put("birthday", userInfo.birthday);
        values.put("country", userInfo.country);
        values.put("zone", userInfo.zone);
        values.put("singerTitle", userInfo.singerTitle);
        values.put("singerTitleLv", userInfo.singerTitleLv);
        values.put("singerLv", userInfo.singerLv);
        values.put("richLv", userInfo.richLv);
        values.put("wealth_value", userInfo.wealthValue);
        values.put("headImg", userInfo.headImg);
        values.put("fansNum", userInfo.fansNum);
        values.put("singerExp", userInfo.singerExp);
        values.put("flowerCount", userInfo.flowerCount);
        values.put("charm_value", userInfo.charmValue);
        values.put("recent_medals", userInfo.getRecentMedals());
        values.put("music_amount", userInfo.musicAmount);
        values.put("isvip", userInfo.mIsVip);
        values.put("vip_begin_time", userInfo.mVipBeginTime);
        values.put("vip_end_time", userInfo.mVipEndTime);
        values.put("vip_exp", userInfo.mVipExp);
        values.put("vip_level", userInfo.mVipLevel);
        values.put("identity", userInfo.mIdentity);
        values.put("tag", userInfo.mTag);
        values.put("anchor", userInfo.mAnchor);
        values.put("fid", userInfo.fid);
        values.put("family_name", userInfo.familyName);
        values.put("family_avatar", userInfo.familyAvatar);
        values.put("family_role", userInfo.familyRole);
        values.put("isNoble", userInfo.isNoble);
        values.put("nb_type", userInfo.nb_type);
        values.put("nb_etime", userInfo.nb_etime);
        values.put("modify", userInfo.modify);
        return values;
    }
    
    /**
     * 以uid查询用户信息
     * 
     * @param uid 用户id
     * @return 查询成功返回用户信息UserInfo, 否则返回null
     */
    public synchronized UserInfo getUserInfo(int uid) {
        if (database == null || !database.isOpen()) {
            return null;
        }
        
        Cursor cursor = null;
        try {
            StringBuffer sql = new StringBuffer();
            sql.append("select * from ").append("user_info")
               .append(" where ").append("uid")
               .append(" =?");
            // The uid is bound as a string argument to the single placeholder instead of being
            // written into the SQL text.
            cursor = database.rawQuery(sql.toString(), new String[] { String.valueOf(uid) });
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }
            
            // Only the first matching row is mapped.
            return cursorToUserInfo(cursor);
        } catch (Exception e) {
            AppLogger.logWarn("DB", e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        
        // Reached only after an exception has been logged.
        return null;
    }
    
    /**
     * 释放存储管理单例对象
     */
    public void releaseInstance() {
        // After this, the next getInstance builds a new store, which runs both expiry cleanups
        // again.
        instance = null;
    }
    
    /**
     * 判断是否有用户的信息
     * 
     * @param uid 用户id
     * @return 有返回true, 否则返回false
     */
    public synchronized boolean hasUser(int uid) {
        if (database == null || !database.isOpen()) {
            return false;
        }
        
        Cursor cursor = null;
        try {
            StringBuffer sql = new StringBuffer();
            sql.append("select ").append("uid")
               .append(" from ").append("user_info")
               .append(" where ").append("uid")
               .append(" =?");
            cursor = database.rawQuery(sql.toString(), new String[] { String.valueOf(uid) });
            if (cursor == null || !cursor.moveToFirst()) {
                return false;
            }
            
            // A row was found, and the finally block still closes the cursor before this value is
            // returned.
            return true;
        } catch (Exception e) {
            AppLogger.logWarn("DB", e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        
        return false;
    }
    
    /**
     * 更新用户资料信息
     * 
     * @param userInfo 用户信息结构
     * @return 返回处理的总行数
     */
    public synchronized int updateUserInfo(UserInfo userInfo) { 
        if (database == null || !database.isOpen()) {
            return -1;
        }
        
        if (userInfo == null) {
            return -1;
        }
        
        // Refreshing modify restarts the row's seven-day window before deleteExpiredUsers would
        // remove it.
        userInfo.modify = System.currentTimeMillis();
        ContentValues values = toContentValues(userInfo);
        // uid is dropped from the SET list because it is the WHERE value. If no row has that uid,
        // the result is 0 and nothing is inserted, so callers must pair this with hasUser or
        // insertUserInfo.
        values.remove("uid");
        return database.update("user_info", values, 
                "uid=?", new String[] { String.valueOf(userInfo.uid) });
    }
    
    /**
     * 增加用户信息
     * 
     * @param userInfo 用户对象
     * @return 返回插入行的id, -1表示失败
     */
    public synchronized long insertUserInfo(UserInfo userInfo) {
        if (database == null || !database.isOpen()) {
            return -1;
        }
        
        if (userInfo == null) {
            return -1;
        }
        
        userInfo.modify = System.currentTimeMillis();
        ContentValues values = toContentValues(userInfo);
        // SQLiteDatabase.insert returns the new row id, or -1 when the insert fails.
        return database.insert("user_info", null, values);
    }
    
    /**
     * 更新用户粉丝数量信息
     * 
     * @param uid 用户id
     * @param fansCount 粉丝数量
     * @return 返回处理的总行数
     */
    public synchronized int updateFansNum(int uid, int fansCount) {
        if (database == null || !database.isOpen()) {
            return -1;
        }
        
        // Only fansNum is written; modify is not touched, so this update does not extend the row's
        // lifetime.
        ContentValues values = new ContentValues();
        values.put("fansNum", fansCount);
        return database.update("user_info", values, 
                "uid=?", new String[] { String.valueOf(uid) });
    }
    
    /**
     * 从游标中获取UserInfo对象
     * 
     * @param cursor 游标
     * @return 返回UserInfo对象
     */
    private UserInfo cursorToUserInfo(Cursor cursor) {
        // Reads the row the cursor is positioned on; getUserInfo moves it to the first row before
        // calling this.
        if (cursor == null || cursor.isClosed()) {
            return null;
        }
        
        UserInfo user = new UserInfo();
        user.uid = cursor.getInt(cursor.getColumnIndex("uid"));
        user.mobile = cursor.getString(cursor.getColumnIndex("mobile"));
        user.sex = cursor.getInt(cursor.getColumnIndex("sex"));
        user.nick = cursor.getString(cursor.getColumnIndex("nick"));
        user.sign = cursor.getString(cursor.getColumnIndex("sign"));
        user.birthday = cursor.getString(cursor.getColumnIndex("birthday"));
        user.country = cursor.getString(cursor.getColumnIndex("country"));
        user.zone = cursor.getString(cursor.getColumnIndex("zone"));
        user.singerTitle = cursor.getString(cursor.getColumnIndex("singerTitle"));
        user.singerTitleLv = cursor.getInt(cursor.getColumnIndex("singerTitleLv"));
        user.singerLv = cursor.getInt(cursor.getColumnIndex("singerLv"));
        user.richLv = cursor.getInt(cursor.getColumnIndex("richLv"));
        user.wealthValue = cursor.getInt(cursor.getColumnIndex("wealth_value"));
        user.headImg = cursor.getString(cursor.getColumnIndex("headImg"));
        user.fansNum = cursor.getInt(cursor.getColumnIndex("fansNum"));
        user.singerExp = cursor.getInt(cursor.getColumnIndex("singerExp"));
        user.flowerCount = cursor.getInt(cursor.getColumnIndex("flowerCount"));
        user.charmValue = cursor.getInt(cursor.getColumnIndex("charm_value"));
        user.recentMedals = user.setRecentMedals(cursor.getString(cursor.getColumnIndex("recent_medals")));  // 获得最近勋章
        user.musicAmount = cursor.getInt(cursor.getColumnIndex("music_amount"));
        user.mIsVip = cursor.getInt(cursor.getColumnIndex("isvip"));
        user.mVipLevel = cursor.getInt(cursor.getColumnIndex("vip_level"));
        user.mVipBeginTime = cursor.getLong(cursor.getColumnIndex("vip_begin_time"));
        user.mVipEndTime = cursor.getLong(cursor.getColumnIndex("vip_end_time"));
        user.mVipExp = cursor.getInt(cursor.getColumnIndex("vip_exp"));
        user.mIdentity = cursor.getInt(cursor.getColumnIndex("identity"));
        user.mTag = cursor.getString(cursor.getColumnIndex("tag"));
        user.mAnchor = cursor.getInt(cursor.getColumnIndex("anchor"));
        
        user.fid = cursor.getInt(cursor.getColumnIndex("fid"));
        user.familyName = cursor.getString(cursor.getColumnIndex("family_name"));
        user.familyAvatar = cursor.getString(cursor.getColumnIndex("family_avatar"));
        user.familyRole = cursor.getInt(cursor.getColumnIndex("family_role"));
        
        user.isNoble = cursor.getInt(cursor.getColumnIndex("isNoble"));
        user.nb_type = cursor.getInt(cursor.getColumnIndex("nb_type"));
        user.nb_etime = cursor.getLong(cursor.getColumnIndex("nb_etime"));

        // The stored stamp is read back, so a caller can tell how close the row is to the
        // seven-day expiry.
        user.modify = cursor.getLong(cursor.getColumnIndex("modify"));
        
        
        return user;
    }
    
}
