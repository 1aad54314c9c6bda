package com.quavovo.hsing.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * Store of purchases over the MY_TRANSACTION table of the logged-in database. One instance per
 * logged-in user: DatabaseManager releases it when the user changes.
 */
public class PurchaseDao {
    private static volatile PurchaseDao instance;
    private SQLiteDatabase database;

    private PurchaseDao(Context context) {
        database = DatabaseManager.getInstance(context).getLoginedDatabase();
    }

    public static PurchaseDao getInstance(Context context) {
        if (instance == null) {
            synchronized (PurchaseDao.class) {
                if (instance == null) {
                    instance = new PurchaseDao(context);
                }
            }
        }
        return instance;
    }

    public void releaseInstance() {
        instance = null;
        database = null;
    }
}
