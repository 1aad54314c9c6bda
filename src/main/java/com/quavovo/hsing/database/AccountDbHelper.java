/*
 * Stores login accounts in the "account" table of the public database and reads them back as
 * GTAccount objects. One lazily created instance holds the database handle that DatabaseManager
 * supplies at construction. Each public method is synchronized on that instance and first checks
 * that the handle is open, returning 0, -1 or null if it is not. toContentValues and readAccount
 * map the same six columns in opposite directions, so a new field has to be added to both.
 */
package com.quavovo.hsing.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.quavovo.hsing.model.GTAccount;
import com.quavovo.hsing.utils.AppLogger;

public class AccountDbHelper {
	private static volatile AccountDbHelper instance;
	private SQLiteDatabase database;

	private AccountDbHelper(Context context) {
		this.database = DatabaseManager.getInstance(context).getPublicDatabase();
	}

	/**
	 * Double-checked locking on the volatile field creates the instance once; the context is used
	 * only by the call that creates it.
	 */
	public static AccountDbHelper getInstance(Context context) {
		if(instance == null) {
			synchronized(AccountDbHelper.class) {
				if(instance == null) {
					instance = new AccountDbHelper(context);
				}
			}
		}

		return instance;
	}

	private ContentValues toContentValues(GTAccount account) {
		ContentValues values = new ContentValues();
		values.put("uid", Integer.valueOf(account.id));
		values.put("country_code", Integer.valueOf(account.countryCode));
		values.put("number", account.number);
		values.put("password", account.password);
		values.put("login_timestamp", Long.valueOf(account.loginTimestamp));
		values.put("login_type", Integer.valueOf(account.loginType));
		return values;
	}

	public void resetInstance() {
		instance = null;
	}

	/**
	 * 更新GTAccount信息
	 */
	public synchronized int updateAccount(GTAccount account) {
		if(!this.isDbAvailable()) {
			return 0;
		} else {
			ContentValues values = this.toContentValues(account);
			// Returns the number of rows changed, so 0 also means that no row with this uid
			// exists; no row is inserted in that case.
			return this.database.update("account", values, "uid=?", new String[]{String.valueOf(account.id)});
		}
	}

	/**
	 * 插入数据到account
	 * @return rowId
	 */
	public synchronized long insertAccount(GTAccount account) {
		if (!this.isDbAvailable()) {
			return -1L;
		} else {
			ContentValues values = this.toContentValues(account);
			// Returns the new row id, or -1 when the database is unavailable, which matches what
			// insert returns on failure.
			return this.database.insert("account", null, values);
		}
	}

	/**
	 * 根据UID查询该条记录
	 * @return GTAccount
	 */
	public synchronized GTAccount getAccountByUid(int uid) {
		if(!this.isDbAvailable()) {
			return null;
		} else {
			StringBuffer query = new StringBuffer();
			query.append("select * from ").append("account").append(" where ").append("uid").append(" =?");
			Cursor cursor = this.database.rawQuery(query.toString(), new String[]{String.valueOf(uid)});
			if(cursor == null) {
				return null;
			} else if(cursor.getCount() < 1) {
				if(!cursor.isClosed()) {
					cursor.close();
				}

				return null;
			} else {
				GTAccount account = null;
				// If several rows share the uid, only the first one is read.
				cursor.moveToNext();
				account = this.readAccount(cursor);
				cursor.close();
				return account;
			}
		}
	}

	/**
	 * 判断DB状态
	 */
	private boolean isDbAvailable() {
		boolean ret = this.database != null && this.database.isOpen();
		if(!ret) {
			AppLogger.logWarn("AccountDbHelper", "db is not available.");
		}
		return ret;
	}

	/**
	 * 清空该UID的密码
	 */
	public synchronized int clearPassword(int uid) {
		AppLogger.info("AccountDbHelper", "clear password uid " + uid);
		if(!this.isDbAvailable()) {
			return 0;
		} else {
			ContentValues values = new ContentValues();
			// The password becomes an empty string rather than null, and all other columns keep
			// their values.
			values.put("password", "");
			return this.database.update("account", values, "uid=?", new String[]{String.valueOf(uid)});
		}
	}

	private GTAccount readAccount(Cursor cursor) {
		// A null or closed cursor yields null instead of an account.
		if(cursor != null && !cursor.isClosed()) {
			int uid = cursor.getInt(cursor.getColumnIndex("uid"));
			int countryCode = cursor.getInt(cursor.getColumnIndex("country_code"));
			String number = cursor.getString(cursor.getColumnIndex("number"));
			String password = cursor.getString(cursor.getColumnIndex("password"));
			long ts = cursor.getLong(cursor.getColumnIndex("login_timestamp"));
			int loginType = cursor.getInt(cursor.getColumnIndex("login_type"));
			GTAccount account = new GTAccount();
			account.id = uid;
			account.countryCode = countryCode;
			account.number = number;
			account.password = password;
			account.loginTimestamp = ts;
			account.loginType = loginType;
			return account;
		} else {
			return null;
		}
	}

	public synchronized GTAccount getLatestAccount()
	{
		if(!this.isDbAvailable())
		{
			return null;
		}
		StringBuffer query = new StringBuffer();
		// Sorting by login_timestamp in descending order with limit 1 returns the account with the
		// newest login.
		query.append("select * from ").append("account")
				.append(" order by ").append("login_timestamp")
				.append(" desc limit 1");
		Cursor cursor = null;
		GTAccount account = null;
		try
		{
			cursor = this.database.rawQuery(query.toString(), new String[0]);
			if(cursor == null)
			{
				return null;
			}
			if(cursor.getCount() < 1)
			{
				return null;
			}
			cursor.moveToNext();
			account = this.readAccount(cursor);
		}
		catch(Exception e)
		{
			// A query or read error is logged, and the method then returns null.
			AppLogger.logWarn("DB",e.toString());
		}
		finally
		{
			// The finally block closes the cursor on every path, including the early returns for a
			// null cursor or an empty result.
			if(cursor == null || cursor.isClosed()){}else{
				cursor.close();
			}
		}
		return account;
	}

}
