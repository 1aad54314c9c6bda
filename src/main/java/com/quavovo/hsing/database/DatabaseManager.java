/*
 * Owns the app's SQLite connections: one shared file, hsing.db, and two per-user files named after
 * the current uid, all at schema version 55 and opened through SQLiteOpenHelper subclasses.
 * Callers get the singleton through getInstance and ask a getter for a database. The getter opens
 * the file on first use under a lock on the singleton and keeps the handle in a field until a
 * close method clears it. Switching users goes through onUserChanged, which releases the per-user
 * stores before closing the per-user handles, so the next getter opens the files for the new uid.
 * Each helper's onCreate builds a base schema and then replays its onUpgrade from version 1, so
 * fresh installs and upgrades share one migration path.
 */
package com.quavovo.hsing.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.utils.AppLogger;

public class DatabaseManager {

    /**
     * Log tag passed to every AppLogger call in this class.
     */
    private static final String TAG = "RcDbHelperManager";
    /**
     * Context captured by the first getInstance call; the stores and the public and logined
     * helpers all receive it.
     */
    private Context context = null;
    /**
     * DatabaseContext built from the captured context; only the sd helper is given it in place of
     * the plain context, so only the sd file is opened through it.
     */
    private DatabaseContext commonHelper = null;
    /**
     * Handle to hsing.db; null until getPublicDatabase or checkPublicDatabase opens it, and set
     * back to null by closePublicDatabase.
     */
    private SQLiteDatabase publicDatabase = null;
    /**
     * Handle to the current user's uid.db; stays null while no non-zero uid has been used to open
     * it.
     */
    private SQLiteDatabase loginedDatabase = null;
    /**
     * Handle to sd_uid.db, or the same object as loginedDatabase when opening the sd file threw
     * SQLiteException.
     */
    private SQLiteDatabase sdLoginedDatabase = null;
    private PublicDbHelper publicHelper = null;
    private LoginedDbHelper loginedHelper = null;
    private SdLoginedDbHelper sdLoginedHelper = null;
    /**
     * Singleton, volatile so the double-checked test in getInstance sees a fully built object; the
     * getters also lock on it, and clearInstance sets it back to null.
     */
    public static volatile DatabaseManager instance = null;

    private DatabaseManager(Context context) {
        this.context = context;
        this.commonHelper = new DatabaseContext(context);
    }

    // 单例模式
    public static DatabaseManager getInstance(Context context) {
        // Double-checked locking: the unlocked test skips the lock once the object exists, and the
        // second test inside the lock stops two racing threads from each building one. Only the
        // first call's context is kept; later arguments are ignored.
        if (instance == null) {
            synchronized (DatabaseManager.class) {
                if (instance == null) {
                    instance = new DatabaseManager(context);
                }
            }
        }
        return instance;
    }

    // 释放基础管理器并关闭public database
    private void closeAll() {
        // Base stores are released before the public database closes, so they stop using the
        // handle before it goes away.
        initBaseManagers();
        closePublicDatabase();
    }

    // 关闭public database
    private void closePublicDatabase() {
        // The field is cleared right after close so that getPublicDatabase reopens the file. If
        // close throws, the field keeps the old handle, the helper is left open, and the error is
        // only logged.
        if (publicDatabase != null) {
            try {
                publicDatabase.close();// 关闭
                publicDatabase = null;
                publicHelper.close();// dbHelper也关闭
            } catch (Exception e) {
                AppLogger.error(TAG, "Exception when closing db");
                e.printStackTrace();
            }
        }
    }

    // 确保public database存在
    private void ensurePublicDatabase() {
        // Opening is delegated to the getter so that it goes through the same locked null test.
        getPublicDatabase();
    }

    // 打开public database
    private void openPublicDatabase() {
        // getWritableDatabase creates or upgrades the file: on a new file PublicDbHelper.onCreate
        // runs, and on a file stored at a version below 55 its onUpgrade runs with the stored
        // version.
        prepareDatabaseFile("hsing.db");
        String DATABASE_NAME = "hsing.db";
        int DATABASE_VERSION = 55;
        AppLogger.info(TAG, "DATABASE_NAME=" + DATABASE_NAME + ",DATABASE_VERSION="
                + DATABASE_VERSION);
        // No CursorFactory is passed, so queries use the default cursor.
        publicHelper = new PublicDbHelper(context, DATABASE_NAME,
                null, DATABASE_VERSION);
        publicDatabase = publicHelper.getWritableDatabase();
    }

    // 释放登录用户相关的管理器
    private void initManagers() {
        // Releases every store tied to the logged-in user's data; onUserChanged runs it before the
        // per-user handles close so none of these stores keeps using a handle that is about to
        // close.
        IMMessageDbHelper.getInstance(context).resetInstance();
        MessageStore.getInstance(context).close();
        SessionStore.getInstance(context).releaseInstance();
        MySongStore.getInstance(context).resetInstance();
        PurchaseDao.getInstance(context).releaseInstance();
        RecentRoomStore.getInstance().close();
        ClanMsgDbHelper.getInstance(context).close();
        SongFriendsCircleStore.getInstance(context).releaseInstance();
    }

    // 释放基础管理器
    private void initBaseManagers() {
        // Releases the stores that reset calls through closeAll before hsing.db closes.
        AccountDbHelper.getInstance(context).resetInstance();
        UserInfoStore.getInstance(context).releaseInstance();
        SongDao.getInstance(context).releaseInstance();
    }

    /**
     * Store release comes first and the close second; afterwards both per-user fields are null, so
     * the next getLoginedDatabase or getSdLoginedDatabase call opens the files for whatever uid
     * the application then reports.
     */
    public void onUserChanged() {
        initManagers();
        closeLoginedDatabases();
    }

    // 关闭登录用户的databases
    public void closeLoginedDatabases() {
        // 关闭我的数据库
        if (loginedDatabase != null) {
            // Each field is set to null after its close succeeds, so a later getter reopens the
            // file; an exception leaves that field set and is only logged.
            AppLogger.debug(TAG, "close logined db.");
            try {
                loginedDatabase.close();
                loginedDatabase = null;
                loginedHelper.close();
            } catch (Exception e) {
                AppLogger.error(TAG, "Exception when closing MY db");
                e.printStackTrace();
            }
        }
        // Handled on its own, so a failure while closing the first database does not stop this one
        // from closing.
        if (sdLoginedDatabase != null) {
            AppLogger.debug(TAG, "close sdlogined db.");
            try {
                sdLoginedDatabase.close();
                sdLoginedDatabase = null;
                sdLoginedHelper.close();
            } catch (Exception e) {
                AppLogger.error(TAG, "Exception when closing MYsd db");
                e.printStackTrace();
            }
        }
    }

    // 获取登录用户数据库
    public SQLiteDatabase getLoginedDatabase() {
        // Reads the uid from HSingApplication at open time, so the file opened depends on who is
        // logged in at the first call after the last close. Opening also fills sdLoginedDatabase.
        // With uid 0 nothing opens and null is returned.
        if (loginedDatabase == null) {
            // Locks on the singleton, the same monitor the other getters use, so only one file is
            // opened at a time.
            synchronized (instance) {
                if (loginedDatabase == null) {
                    int uid = HSingApplication.getInstance().getUid();
                    openLoginedDatabases(uid);
                }
            }
        }
        return loginedDatabase;
    }

    // 获取产品数据库
    public SQLiteDatabase getPublicDatabase() {
        // Lazily opens hsing.db under the singleton lock; the second null test inside the lock
        // stops two threads from each building a helper.
        if (publicDatabase == null) {
            synchronized (instance) {
                if (publicDatabase == null) {
                    openPublicDatabase();
                }
            }
        }
        return publicDatabase;
    }

    // 获取登录用户的sd数据库
    public SQLiteDatabase getSdLoginedDatabase() {
        // Shares openLoginedDatabases with getLoginedDatabase, so either getter opens both
        // per-user files, and only those still null are opened.
        if (sdLoginedDatabase == null) {
            synchronized (instance) {
                if (sdLoginedDatabase == null) {
                    int uid = HSingApplication.getInstance().getUid();
                    openLoginedDatabases(uid);
                }
            }
        }
        return sdLoginedDatabase;
    }

    // public database未打开时重新打开
    public void checkPublicDatabase() {
        // Also covers a handle closed elsewhere: isOpen false makes the field null, so the locked
        // getter opens the file again.
        if (publicDatabase == null || !publicDatabase.isOpen()) {
            publicDatabase = null;
            ensurePublicDatabase();
        }
    }

    // 清除单例对象
    public void clearInstance() {
        // Only the static reference is dropped; this object's handles stay as they are, and the
        // next getInstance builds a new manager with fresh null fields.
        DatabaseManager.instance = null;
    }

    /**
     * 打开uid对应的database
     *
     * @param uid 指定uid值
     */
    private void openLoginedDatabases(int uid) {
        // Builds both file names from the uid, for example uid 12345 gives 12345.db and
        // sd_12345.db. Each helper is built only when its handle is still null, so a second call
        // reuses what is already open.
        AppLogger.info(TAG, "open logined db, uid " + uid);
        // 打开数据库时，uid不应该为0
        if (uid == 0) {
            AppLogger.error(TAG, "uid is 0, can not open logined database.");
            return;
        }
        String DATABASE_NAME = uid + ".db";
        String DATABASE_NAME2 = "sd_" + DATABASE_NAME;
        prepareDatabaseFile(DATABASE_NAME);
        int DATABASE_VERSION = 55;
        AppLogger.info(TAG, "DATABASE_NAME=" + DATABASE_NAME + ",DATABASE_VERSION="
                + DATABASE_VERSION);
        // 我的数据库
        if (loginedDatabase == null) {
            // A new helper replaces any previous one in the field; opening runs LoginedDbHelper's
            // create or upgrade steps.
            loginedHelper = new LoginedDbHelper(
                    context, DATABASE_NAME, null,
                    DATABASE_VERSION);
            loginedDatabase = loginedHelper.getWritableDatabase();
        }
        // sd数据库，打开失败时使用我的数据库
        if (sdLoginedDatabase == null) {
            // The sd helper is built with commonHelper in place of the plain context, so its file
            // is created and opened through DatabaseContext.
            sdLoginedHelper = new SdLoginedDbHelper(
                    commonHelper, DATABASE_NAME2, null,
                    DATABASE_VERSION);
            try {
                sdLoginedDatabase = sdLoginedHelper.getWritableDatabase();
            } catch (SQLiteException e) {
                e.printStackTrace();
                sdLoginedDatabase = loginedDatabase;
            }
        }
    }

    private void prepareDatabaseFile(String fn) {
    }

    /**
     * Order matters: closeAll releases the base stores and closes hsing.db, onUserChanged releases
     * the per-user stores and closes both per-user files, and only then is the singleton dropped,
     * so the next getInstance starts from scratch.
     */
    public void reset() {
        closeAll();
        onUserChanged();
        clearInstance();
    }

    // 检查数据库是否存在列
    public boolean hasColumn(SQLiteDatabase db, String table,
                             String column) {
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(
                    "PRAGMA table_info(" + table + ")", null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String name = cursor.getString(cursor
                            .getColumnIndex("name"));
                    if (column.equals(name)) {
                        return true;
                    }
                }
                return false;
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

    /**************************** Helper DATABASE *******************************/

    /**
     * 公共数据库
     *
     */
    private class PublicDbHelper extends SQLiteOpenHelper {
        /**
         * Helper for hsing.db; the manager always builds it with version 55.
         */
        public PublicDbHelper(Context context, String name,
                              CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        /**
         * Creates account, user_info and song, then runs every migration step from version 1. The
         * user_info created here already has the vip and noble columns, which is why the later
         * steps that add them first test with hasColumn.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE IF NOT EXISTS account(_id INTEGER PRIMARY KEY AUTOINCREMENT,uid INTEGER,login_type INTEGER,country_code INTEGER,number VARCHAR(100),password VARCHAR(500),login_timestamp VARCHAR(100))");
            db.execSQL("CREATE TABLE IF NOT EXISTS user_info(_id INTEGER PRIMARY KEY AUTOINCREMENT,uid INTEGER,mobile VARCHAR(100),sex INTEGER,nick VARCHAR(100),sign VARCHAR(300),birthday VARCHAR(100),country VARCHAR(100),zone VARCHAR(100),singerTitle VARCHAR(100),singerTitleLv INTEGER,singerLv INTEGER,richLv INTEGER,headImg VARCHAR(300),fansNum INTEGER,isvip INTEGER,vip_level INTEGER,vip_begin_time VARCHAR(20),vip_end_time VARCHAR(20),vip_exp VARCHAR(20),isNoble INTEGER,nb_type INTEGER,nb_etime VARCHAR(20),modify VARCHAR(100))");
            db.execSQL("CREATE TABLE IF NOT EXISTS song(_id INTEGER PRIMARY KEY AUTOINCREMENT,song_id INTEGER,is_downloaded INTEGER,song_size INTEGER,song_name VARCHAR(100),lyric_url VARCHAR(100),song_url VARCHAR(100),type INTEGER,singer VARCHAR(100))");
            onUpgrade(db, 1, 55);
        }

        /**
         * The switch has no breaks, so it runs the case equal to oldVersion and every case after
         * it down to default. For example, oldVersion 50 runs the count column step, then the 51,
         * 52 and 53/54 steps. A stored version of 55 or above matches no case and does nothing,
         * and newVersion is not read.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            AppLogger.info(TAG, "public onUpgrade  old " + oldVersion + " , new "
                    + newVersion);
            switch (oldVersion) {
                case 1:
                case 2:
                    db.execSQL("CREATE TABLE IF NOT EXISTS user_works(_id INTEGER PRIMARY KEY AUTOINCREMENT,id INTEGER,path VARCHAR,lyric VARCHAR,name VARCHAR,desc VARCHAR,uid INTEGER,delete_at VARCHAR,createAt VARCHAR,listenCount INTEGER,giftCount INTEGER,commentCount INTEGER,praiseCount INTEGER,modify VARCHAR(100))");
                case 3:
                case 4:
                    // Deleting every song row empties that table; versions 1 to 4 reach both this
                    // delete and the one below.
                    db.delete("song", null, null);
                    db.execSQL("CREATE TABLE IF NOT EXISTS user_album(_id INTEGER PRIMARY KEY AUTOINCREMENT,id INTEGER,uid INTEGER,path VARCHAR,delete_at VARCHAR,create_at VARCHAR,modify VARCHAR(100))");
                case 5:
                case 6:
                case 7:
                    db.delete("song", null, null);
                case 8:
                case 9:
                    // These ALTERs have no hasColumn guard, so a duplicate column here would
                    // throw. They are reached only from versions 9 and below, or from onCreate,
                    // where user_info does not yet have these columns.
                    db.execSQL("ALTER TABLE user_info ADD COLUMN singerExp INTEGER");
                    db.execSQL("ALTER TABLE user_info ADD COLUMN flowerCount INTEGER");
                case 10:
                    db.execSQL("ALTER TABLE song ADD COLUMN erlo INTEGER");
                case 11:
                case 12:
                    db.execSQL("ALTER TABLE user_works ADD COLUMN accompany_id INTEGER");
                case 13:
                case 14:
                case 15:
                    // From here on most additions test hasColumn first, so a step adds only what
                    // the table still lacks, even when an earlier step or onCreate already created
                    // the column.
                    if (!hasColumn(db, "user_info", "charm_value")) {
                        db.execSQL("ALTER TABLE user_info ADD COLUMN charm_value INTEGER");
                    }
                    if (!hasColumn(db, "user_info", "recent_medals")) {
                        db.execSQL("ALTER TABLE user_info ADD COLUMN recent_medals TEXT");
                    }
                case 16:
                    // IF NOT EXISTS makes this index step a no-op when the index is already there.
                    db.execSQL("CREATE INDEX IF NOT EXISTS index_uid ON user_info(uid)");
                case 17:
                    if (!hasColumn(db, "user_works", "coins_count")) {
                        db.execSQL("ALTER TABLE user_works ADD COLUMN coins_count INTEGER");
                    }
                    if (!hasColumn(db, "user_works", "flowers_count")) {
                        db.execSQL("ALTER TABLE user_works ADD COLUMN flowers_count INTEGER");
                    }
                    if (!hasColumn(db, "user_works", "device_info")) {
                        db.execSQL("ALTER TABLE user_works ADD COLUMN device_info TEXT");
                    }
                case 18:
                    if (!hasColumn(db, "user_info", "music_amount")) {
                        db.execSQL("ALTER TABLE user_info ADD COLUMN music_amount INTEGER");
                    }
                case 19:
                    if (!hasColumn(db, "user_works", "type")) {
                        db.execSQL("ALTER TABLE user_works ADD COLUMN type INTEGER");
                    }
                    if (!hasColumn(db, "user_works", "chorus_lyric")) {
                        db.execSQL("ALTER TABLE user_works ADD COLUMN chorus_lyric TEXT");
                    }
                    if (!hasColumn(db, "user_works", "chorus_count")) {
                        db.execSQL("ALTER TABLE user_works ADD COLUMN chorus_count INTEGER");
                    }
                    if (!hasColumn(db, "user_works", "partner_uid")) {
                        db.execSQL("ALTER TABLE user_works ADD COLUMN partner_uid INTEGER");
                    }
                    if (!hasColumn(db, "user_works", "chorus_id")) {
                        db.execSQL("ALTER TABLE user_works ADD COLUMN chorus_id INTEGER");
                    }
                case 20:
                    if (!hasColumn(db, "user_works", "song_music_id")) {
                        db.execSQL("ALTER TABLE user_works ADD COLUMN song_music_id INTEGER");
                    }
                    if (!hasColumn(db, "user_works", "song_chorus_id")) {
                        db.execSQL("ALTER TABLE user_works ADD COLUMN song_chorus_id INTEGER");
                    }
                case 21:
                    if (!hasColumn(db, "song", "music_id")) {
                        db.execSQL("ALTER TABLE song ADD COLUMN music_id INTEGER");
                    }
                    if (!hasColumn(db, "song", "chorus_id")) {
                        db.execSQL("ALTER TABLE song ADD COLUMN chorus_id INTEGER");
                    }
                case 22:
                    if (!hasColumn(db, "user_works", "privacy")) {
                        db.execSQL("ALTER TABLE user_works ADD COLUMN privacy INTEGER");
                    }
                case 23:
                case 24:
                case 25:
                case 26:
                case 27:
                case 28:
                case 29:
                case 30:
                    if (!hasColumn(db, "song", "download_state")) {
                        db.execSQL("ALTER TABLE song ADD COLUMN download_state INTEGER");
                    }

                    if (!hasColumn(db, "song", "download_progress")) {
                        db.execSQL("ALTER TABLE song ADD COLUMN download_progress INTEGER");
                    }

                    if (!hasColumn(db, "user_works", "song_path_backup")) {
                        db.execSQL("ALTER TABLE user_works ADD COLUMN song_path_backup TEXT");
                    }

                    if (!hasColumn(db, "song", "music_orig")) {
                        db.execSQL("ALTER TABLE song ADD COLUMN music_orig INTEGER");
                    }
                    if (!hasColumn(db, "song", "vip")) {
                        db.execSQL("ALTER TABLE song ADD COLUMN vip INTEGER");
                    }

                    // These vip columns already exist in a user_info created by onCreate, so the
                    // guard skips them on a fresh install and adds them only to older files.
                    if (!hasColumn(db, "user_info", "isvip")) {
                        db.execSQL("ALTER TABLE user_info ADD COLUMN isvip INTEGER");
                    }
                    if (!hasColumn(db, "user_info", "vip_level")) {
                        db.execSQL("ALTER TABLE user_info ADD COLUMN vip_level INTEGER");
                    }
                    if (!hasColumn(db, "user_info", "vip_exp")) {
                        db.execSQL("ALTER TABLE user_info ADD COLUMN vip_exp  VARCHAR(20)");
                    }
                    if (!hasColumn(db, "user_info", "vip_begin_time")) {
                        db.execSQL("ALTER TABLE user_info ADD COLUMN vip_begin_time  VARCHAR(20)");
                    }
                    if (!hasColumn(db, "user_info", "vip_end_time")) {
                        db.execSQL("ALTER TABLE user_info ADD COLUMN vip_end_time  VARCHAR(20)");
                    }

                    if (!hasColumn(db, "song", "belong_uid")) {
                        db.execSQL("ALTER TABLE song ADD COLUMN belong_uid INTEGER");
                    }

                    if (!hasColumn(db, "song", "tag")) {
                        db.execSQL("ALTER TABLE song ADD COLUMN tag TEXT");
                    }

                    if (!hasColumn(db, "song", "copyright")) {
                        db.execSQL("ALTER TABLE song ADD COLUMN copyright INTEGER");
                    }

                    if (!hasColumn(db, "song", "show_tag")) {
                        db.execSQL("ALTER TABLE song ADD COLUMN show_tag INTEGER");
                    }
                case 31:
                case 32:
                case 33:
                case 34:
                case 35:
                case 36:
                case 37:
                    if (!hasColumn(db, "user_works", "type_song")) {
                        db.execSQL("ALTER TABLE user_works ADD COLUMN type_song INTEGER");
                    }
                    if (!hasColumn(db, "user_works", "mv_cover")) {
                        db.execSQL("ALTER TABLE user_works ADD COLUMN mv_cover TEXT");
                    }
                    if (!hasColumn(db, "user_works", "mv_offset")) {
                        db.execSQL("ALTER TABLE user_works ADD COLUMN mv_offset INTEGER");
                    }
                    if (!hasColumn(db, "user_info", "identity")) {
                        db.execSQL("ALTER TABLE user_info ADD COLUMN identity INTEGER");
                    }
                case 38:
                    if (!hasColumn(db, "song", "song_type")) {
                        db.execSQL("ALTER TABLE song ADD COLUMN song_type INTEGER");
                    }
                case 39:
                    if (!hasColumn(db, "user_info", "tag")) {
                        db.execSQL("ALTER TABLE user_info ADD COLUMN tag TEXT");
                    }
                    if (!hasColumn(db, "user_info", "anchor")) {
                        db.execSQL("ALTER TABLE user_info ADD COLUMN anchor INTEGER");
                    }
                case 40:
                    if (!hasColumn(db, "user_info", "wealth_value")) {
                        db.execSQL("ALTER TABLE user_info ADD COLUMN wealth_value INTEGER");
                    }
                case 41:
                    if (!hasColumn(db, "user_works", "tag_name")) {
                        db.execSQL("ALTER TABLE user_works ADD COLUMN tag_name TEXT");
                    }
                    if (!hasColumn(db, "user_works", "tag_url")) {
                        db.execSQL("ALTER TABLE user_works ADD COLUMN tag_url TEXT");
                    }
                    if (!hasColumn(db, "user_works", "tag_aid")) {
                        db.execSQL("ALTER TABLE user_works ADD COLUMN tag_aid TEXT");
                    }
                case 42:
                    if (!hasColumn(db, "user_works", "tag_type")) {
                        db.execSQL("ALTER TABLE user_works ADD COLUMN tag_type INTEGER");
                    }
                    if (!hasColumn(db, "user_works", "stick")) {
                        db.execSQL("ALTER TABLE user_works ADD COLUMN stick INTEGER");
                    }
                case 43:
                    if (!hasColumn(db, "user_info", "fid")) {
                        db.execSQL("ALTER TABLE user_info ADD COLUMN fid INTEGER");
                    }
                    if (!hasColumn(db, "user_info", "family_name")) {
                        db.execSQL("ALTER TABLE user_info ADD COLUMN family_name TEXT");
                    }
                    if (!hasColumn(db, "user_info", "family_avatar")) {
                        db.execSQL("ALTER TABLE user_info ADD COLUMN family_avatar TEXT");
                    }
                    if (!hasColumn(db, "user_info", "family_role")) {
                        db.execSQL("ALTER TABLE user_info ADD COLUMN family_role INTEGER");
                    }
                case 44:
                    // Adds is_bgm, is_selected_radio and selected_radio_timestamp to song; the
                    // step at case 51 repeats these checks, so it adds only those still missing.
                    if (!hasColumn(
                            db,
                            "song",
                            "is_bgm")) {
                        db.execSQL("ALTER TABLE song ADD COLUMN is_bgm INTEGER");
                    }
                    if (!hasColumn(
                            db,
                            "song",
                            "is_selected_radio")) {
                        db.execSQL("ALTER TABLE song ADD COLUMN is_selected_radio INTEGER");
                    }
                    if (!hasColumn(
                            db,
                            "song",
                            "selected_radio_timestamp")) {
                        db.execSQL("ALTER TABLE song ADD COLUMN selected_radio_timestamp TEXT");
                    }
                case 45:
                case 46:
                    if (!hasColumn(
                            db,
                            "song",
                            "chorus_uid")) {
                        db.execSQL("ALTER TABLE song ADD COLUMN chorus_uid INTEGER");
                    }
                case 47:
                case 48:
                    // IF NOT EXISTS leaves an existing giftres table and its rows untouched.
                    String sql = "CREATE TABLE IF NOT EXISTS giftres("
                            + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                            + "resource_idx"
                            + " INTEGER,"
                            + "resource_path"
                            + " VARCHAR(100),"
                            + "resource_name"
                            + " VARCHAR(100)"
                            + ")";
                    db.execSQL(sql);
                case 49:
                case 50:
                    if (!hasColumn(db, "song", "count")) {
                        db.execSQL("ALTER TABLE song ADD COLUMN count INTEGER");
                    }
                case 51:
                    // Same columns as the case 44 step; with the guards, any version that passed
                    // through case 44 skips all three.
                    if (!hasColumn(db, "song", "is_bgm")) {
                        db.execSQL("ALTER TABLE song ADD COLUMN is_bgm INTEGER");
                    }
                    if (!hasColumn(db, "song", "is_selected_radio")) {
                        db.execSQL("ALTER TABLE song ADD COLUMN is_selected_radio INTEGER");
                    }
                    if (!hasColumn(db, "song", "selected_radio_timestamp")) {
                        db.execSQL("ALTER TABLE song ADD COLUMN selected_radio_timestamp TEXT");
                    }
                case 52:
                    if (!hasColumn(db, "user_info", "isNoble")) {
                        db.execSQL("ALTER TABLE user_info ADD COLUMN isNoble INTEGER");
                    }
                    if (!hasColumn(db, "user_info", "nb_type")) {
                        db.execSQL("ALTER TABLE user_info ADD COLUMN nb_type INTEGER");
                    }
                    if (!hasColumn(db, "user_info", "nb_etime")) {
                        db.execSQL("ALTER TABLE user_info ADD COLUMN nb_etime VARCHAR(20)");
                    }
                case 53:
                case 54:
                    // Repeats the case 52 checks; files starting at 53 or 54 get the noble columns
                    // here, and earlier files find them present and skip.
                    if (!hasColumn(db, "user_info", "isNoble")) {
                        db.execSQL("ALTER TABLE user_info ADD COLUMN isNoble INTEGER");
                    }
                    if (!hasColumn(db, "user_info", "nb_type")) {
                        db.execSQL("ALTER TABLE user_info ADD COLUMN nb_type INTEGER");
                    }
                    if (!hasColumn(db, "user_info", "nb_etime")) {
                        db.execSQL("ALTER TABLE user_info ADD COLUMN nb_etime VARCHAR(20)");
                    }
                default:
                    break;
            }
        }

        /**
         * An empty override in place of the default, which throws, so opening a file stored at a
         * higher version does not fail and no schema change is made.
         */
        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    /**
     * @ClassName LoginedDbHelper
     * @Description 登陆后用户的本地数据库
     */
    private class LoginedDbHelper extends SQLiteOpenHelper {

        /**
         * Helper for uid.db; openLoginedDatabases gives it the plain context.
         */
        public LoginedDbHelper(Context context, String name, CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        /**
         * Builds message, notices, session and my_song, then replays every migration from version
         * 1 through the fall-through switch.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE IF NOT EXISTS message(_id INTEGER PRIMARY KEY AUTOINCREMENT,group_id INTEGER,opposite_id INTEGER,speak_id INTEGER,speak_name VARCHAR(150),type INTEGER,status INTEGER, INTEGER,body VARCHAR(1000),filetag VARCHAR(50),duration INTEGER,size INTEGER,read INTEGER,error_code INTEGER,timestamp VARCHAR(50),deprecated INTEGER)");
            db.execSQL("CREATE TABLE  IF NOT EXISTS notices ( _id INTEGER PRIMARY KEY AUTOINCREMENT ,type INTEGER, name TEXT, uid INTEGER, timestamp TEXT,body TEXT,gift TEXT, song TEXT, comment TEXT, answer TEXT, answer_uid INTEGER)");
            db.execSQL("CREATE TABLE  IF NOT EXISTS session ( _id INTEGER PRIMARY KEY AUTOINCREMENT ,type INTEGER, name TEXT, uid INTEGER, timestamp TEXT,body TEXT)");
            db.execSQL("CREATE TABLE IF NOT EXISTS my_song(_id INTEGER PRIMARY KEY AUTOINCREMENT,song_id INTEGER,is_up INTEGER,time_span INTEGER,song_time INTEGER,upload_id INTEGER,song_name VARCHAR(100),lyric_url VARCHAR(100),type INTEGER,singer VARCHAR(100))");
            onUpgrade(db, 1, 55);
        }

        /**
         * Falls through from the case matching oldVersion to default, the same way as the public
         * helper; stored versions of 54 and above match no case, so nothing changes.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            AppLogger.info(TAG, "logined onUpgrade  old " + oldVersion + " , new "
                    + newVersion);
            switch (oldVersion) {
                case 1:
                    // Unguarded ALTERs, reached only from version 1 or from onCreate, where
                    // notices and session do not yet have these columns.
                    db.execSQL("ALTER TABLE notices ADD COLUMN is_read INTEGER");
                    db.execSQL("ALTER TABLE notices ADD COLUMN answer_id INTEGER");
                    db.execSQL("ALTER TABLE notices ADD COLUMN song_id INTEGER");

                    db.execSQL("ALTER TABLE session ADD COLUMN sperk_uid INTEGER");
                    db.execSQL("ALTER TABLE session ADD COLUMN unread_count INTEGER");
                case 2:
                case 3:
                case 4:
                    // Clears every my_song row; versions 2 to 4 reach both this delete and the one
                    // at case 7.
                    db.delete("my_song", null, null);
                case 5:
                case 6:
                    db.execSQL("ALTER TABLE message ADD COLUMN info VARCHAR(1000)");
                case 7:
                    db.delete("my_song", null, null);
                case 8:
                    db.execSQL("ALTER TABLE session ADD COLUMN is_hi INTEGER");
                case 9:
                case 10:
                case 11:
                    db.execSQL("ALTER TABLE my_song ADD COLUMN headset INTEGER");
                    db.execSQL("ALTER TABLE my_song ADD COLUMN volume INTEGER");
                case 12:
                case 13:
                    // From this step on, column additions test hasColumn first, so a step can run
                    // against a table that already has the column.
                    if (!hasColumn(db, "notices", "subtype")) {
                        db.execSQL("ALTER TABLE notices ADD COLUMN subtype INTEGER");
                    }
                case 14:
                case 15:
                case 16:
                case 17:
                case 18:
                case 19:
                    if (!hasColumn(db, "my_song", "mode")) {
                        db.execSQL("ALTER TABLE my_song ADD COLUMN mode INTEGER");
                    }
                    if (!hasColumn(db, "my_song", "chorus_id")) {
                        db.execSQL("ALTER TABLE my_song ADD COLUMN chorus_id INTEGER");
                    }
                case 20:
                case 21:
                case 22:
                case 23:
                    // IF NOT EXISTS keeps an existing MY_TRANSACTION table and its rows.
                    String sql = " CREATE TABLE IF NOT EXISTS MY_TRANSACTION("
                            + "_ID INTEGER PRIMARY KEY AUTOINCREMENT,"
                            + "TRANSACTION_ID TEXT, "
                            + "PRODUCT_ID TEXT, "
                            + "SIGNATURE_DATA TEXT, "
                            + "SIGNATURE TEXT, "
                            + "COMPLETE_STATUS TEXT, "
                            + "TRADE_ID TEXT, "
                            + "PURCHASE_TIME TEXT)";
                    db.execSQL(sql);
                case 24:
                case 25:
                case 26:
                case 27:
                case 28:
                case 29:
                case 30:
                    if (!hasColumn(db, "notices", "author")) {
                        db.execSQL("ALTER TABLE notices ADD COLUMN author TEXT");
                    }
                    if (!hasColumn(db, "notices", "answer_nick")) {
                        db.execSQL("ALTER TABLE notices ADD COLUMN answer_nick TEXT");
                    }
                    if (!hasColumn(db, "notices", "cover")) {
                        db.execSQL("ALTER TABLE notices ADD COLUMN cover TEXT");
                    }
                    if (!hasColumn(db, "my_song", "song_desc")) {
                        db.execSQL("ALTER TABLE my_song ADD COLUMN song_desc TEXT");
                    }
                case 31:
                case 32:
                case 33:
                case 34:
                case 35:
                case 36:
                    // The table is created with only rid, json and timestamp, and the guarded
                    // ALTERs below add the other columns, so a file that already has recent_kroom
                    // reaches the same column set.
                    String sql_room = "CREATE TABLE  IF NOT EXISTS recent_kroom"
                            + " ( "
                            + "_id INTEGER PRIMARY KEY AUTOINCREMENT ,"
                            + "rid INTEGER, "
                            + "json TEXT, "
                            + "timestamp TEXT"
                            + ")";
                    db.execSQL(sql_room);

                    if (!hasColumn(db, "recent_kroom", "pic_url")) {
                        db.execSQL("ALTER TABLE recent_kroom ADD COLUMN pic_url TEXT");
                    }
                    if (!hasColumn(db, "recent_kroom", "rname")) {
                        db.execSQL("ALTER TABLE recent_kroom ADD COLUMN rname TEXT");
                    }
                    if (!hasColumn(db, "recent_kroom", "intro")) {
                        db.execSQL("ALTER TABLE recent_kroom ADD COLUMN intro TEXT");
                    }
                    if (!hasColumn(db, "recent_kroom", "type")) {
                        db.execSQL("ALTER TABLE recent_kroom ADD COLUMN type INTEGER");
                    }
                    if (!hasColumn(db, "recent_kroom", "passwd")) {
                        db.execSQL("ALTER TABLE recent_kroom ADD COLUMN passwd TEXT");
                    }
                    if (!hasColumn(db, "recent_kroom", "bulletin")) {
                        db.execSQL("ALTER TABLE recent_kroom ADD COLUMN bulletin TEXT");
                    }
                    if (!hasColumn(db, "recent_kroom", "owner")) {
                        db.execSQL("ALTER TABLE recent_kroom ADD COLUMN owner INTEGER");
                    }
                    if (!hasColumn(db, "recent_kroom", "total")) {
                        db.execSQL("ALTER TABLE recent_kroom ADD COLUMN total INTEGER");
                    }
                    if (!hasColumn(db, "recent_kroom", "users")) {
                        db.execSQL("ALTER TABLE recent_kroom ADD COLUMN users INTEGER");
                    }
                case 37:
                    if (!hasColumn(db, "my_song", "upload_progress")) {
                        db.execSQL("ALTER TABLE my_song ADD COLUMN upload_progress INTEGER");
                    }
                    if (!hasColumn(db, "my_song", "mv_offset")) {
                        db.execSQL("ALTER TABLE my_song ADD COLUMN mv_offset INTEGER");
                    }
                case 38:
                case 39:
                case 40:
                case 41:
                case 42:
                case 43:
                    // IF NOT EXISTS keeps an existing clan_msg table when the step runs again.
                    String sql_clan = "CREATE TABLE  IF NOT EXISTS clan_msg ( _id INTEGER PRIMARY KEY AUTOINCREMENT ,type INTEGER, name TEXT, uid INTEGER, timestamp TEXT,body TEXT,is_read INTEGER,subtype INTEGER,head_img TEXT,clan_name TEXT,clan_id INTEGER,reason TEXT,answer TEXT,song_name TEXT, song_id INTEGER )";
                    db.execSQL(sql_clan);
                case 44:
                case 45:
                case 46:
                    if (!hasColumn(db, "recent_kroom", "room_type")) {
                        db.execSQL("ALTER TABLE recent_kroom ADD COLUMN room_type TEXT");
                    }
                case 47:
                case 48:
                case 49:
                case 50:
                case 51:
                case 52:
                case 53:
                    // Last step; any start version from 47 to 53 ends here and gets country_zone
                    // if it is missing.
                    if (!hasColumn(db, "recent_kroom", "country_zone")) {
                        db.execSQL("ALTER TABLE recent_kroom ADD COLUMN country_zone INTEGER");
                    }
                default:
                    break;
            }
        }

        /**
         * Empty override in place of the default, which throws; a newer file is opened without any
         * schema change.
         */
        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }

    }

    /**
     * @ClassName SdLoginedDbHelper
     * @Description 登陆后用户的sd数据库
     */
    private class SdLoginedDbHelper extends SQLiteOpenHelper {

        /**
         * Built with commonHelper as its Context, so the sd file is opened through
         * DatabaseContext.
         */
        public SdLoginedDbHelper(Context context, String name,
                                 CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        /**
         * Creates my_song and adds, each behind a hasColumn test, the columns that
         * LoginedDbHelper's migrations give its own my_song, so both tables get the same layout in
         * one pass. The upgrade call then adds record_type.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE IF NOT EXISTS my_song(_id INTEGER PRIMARY KEY AUTOINCREMENT,song_id INTEGER,is_up INTEGER,time_span INTEGER,song_time INTEGER,upload_id INTEGER,song_name VARCHAR(100),lyric_url VARCHAR(100),type INTEGER,singer VARCHAR(100))");
            if (!hasColumn(db, "my_song", "headset")) {
                db.execSQL("ALTER TABLE my_song ADD COLUMN headset INTEGER");
            }
            if (!hasColumn(db, "my_song", "volume")) {
                db.execSQL("ALTER TABLE my_song ADD COLUMN volume INTEGER");
            }
            if (!hasColumn(db, "my_song", "mode")) {
                db.execSQL("ALTER TABLE my_song ADD COLUMN mode INTEGER");
            }
            if (!hasColumn(db, "my_song", "chorus_id")) {
                db.execSQL("ALTER TABLE my_song ADD COLUMN chorus_id INTEGER");
            }
            if (!hasColumn(db, "my_song", "song_desc")) {
                db.execSQL("ALTER TABLE my_song ADD COLUMN song_desc TEXT");
            }
            if (!hasColumn(db, "my_song", "upload_progress")) {
                db.execSQL("ALTER TABLE my_song ADD COLUMN upload_progress INTEGER");
            }
            if (!hasColumn(db, "my_song", "mv_offset")) {
                db.execSQL("ALTER TABLE my_song ADD COLUMN mv_offset INTEGER");
            }

            onUpgrade(db, 1, 55);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Clamps the version so that every start at or below 47 maps to 47. For example, the
            // onCreate call with 1 becomes 47 and adds record_type. Versions 48 and above match no
            // case and change nothing.
            int version = oldVersion;
            if (version <= 47) {
                version = 47;
            }
            switch (version) {
                case 47:
                    if (!hasColumn(db, "my_song", "record_type")) {
                        db.execSQL("ALTER TABLE my_song ADD COLUMN record_type INTEGER");
                    }
            }
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
