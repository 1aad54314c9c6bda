/*
 * Wraps one private SharedPreferences file in a lazily created singleton tied to the application
 * context. It offers typed getters with defaults and named setters for per-zone tokens and user
 * ids, cached user, ad and update JSON, country code, version numbers and a boolean flag. Every
 * read and write goes through getPrefs, which opens the file on first use and again after
 * releasePrefs drops the handle. All the named setters delegate to the numbered puts, so those
 * writes are queued while reads happen at once.
 */
package com.quavovo.hsing.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.request.ThreadPoolManager;

/**
 * Singleton over the "gametalk" preferences file. Reads are synchronous, but the numbered puts
 * (putInt2, remove2, ...) run later on the short thread pool. A read right after one of them may
 * still return the old value.
 */
public class AppPrefs {

	/**
	 * Volatile so that, under the double-checked locking in getInstance, another thread never sees
	 * a partly constructed instance.
	 */
	protected static volatile AppPrefs instance;
	/**
	 * Null means the file is not opened yet or was released; getPrefs reopens it on demand.
	 */
	private SharedPreferences sharedPrefs = null;
	protected Context context = null;

	protected AppPrefs(Context context) {
		this.context = context;
	}

	public static AppPrefs getInstance() {
		if (instance == null) {
			synchronized (AppPrefs.class) {
				if (instance == null) {
					// Built on the application context, so the singleton does not hold on to any
					// activity.
					instance = new AppPrefs(HSingApplication.getInstance());
				}
			}
		}
		return instance;
	}

	public String getToken(String zone) {
		// Each zone has its own key; zone "1" reads "token_1". Returns an empty string when
		// nothing is stored.
		return getString("token_" + zone, "");
	}
	
	public int getUserId(String zone) {
		// Returns 0 when no user id is stored for that zone.
		return getInt("uid_" + zone, 0);
	}
	
	public void setUserId(String zone, int value) {
		putInt2("uid_" + zone, value);
	}
	
	public String getMyUserInfo() {
		return getString("my_user_info", "");
	}
	
	public void setMyUserInfo(String json) {
		putString2("my_user_info", json);
	}
	
	protected SharedPreferences getPrefs() {
		// Also reloads after releasePrefs, so callers never see a null handle.
		if (sharedPrefs == null) {
			loadPrefs();
		}
		return sharedPrefs;
	}

	public String getSavedAdsInfo() {
		return getString("save_ads_info", "");
	}

	public String getSavedUpdateInfo() {
		return getString("saved_update_info", "");
	}

	public int getVersion() {
		return getInt("version", 0);
	}

	/**
	 * Calling this opens the file early, so the first real read doesn't pay for it.
	 */
	public void initPrefs() {
		getPrefs();
	}

	protected void loadPrefs() {
		sharedPrefs = context.getSharedPreferences(this.getPrefsName(), Context.MODE_PRIVATE);
	}

	public void releasePrefs() {
		if (sharedPrefs != null) {
			// Only the cached handle is dropped; stored values stay on disk and the next access
			// reopens the file.
			sharedPrefs = null;
		}
	}

	public void setCountryCode(int value) {
		putInt2("countrycode", value);
	}

	public void setIgnoreUpdateVersion(int version) {
		putInt2("ignore_update_version", version);
	}

	public void setToken(String zone, String token) {
		putString2("token_" + zone, token);
	}

	public boolean isAddBelongUid() {
		return getBoolean("is_add_belong_uid", false);
	}

	public void setSavedAdsInfo(String json) {
		putString2("save_ads_info", json);
	}

	public void setAddBelongUid(boolean add) {
		putBoolean2("is_add_belong_uid", add);
	}

	public int getCountryCode() {
		return getInt("countrycode", 0);
	}

	public void setVersion(int value) {
		putInt2("version", value);
	}

	public boolean getBoolean(final String key, boolean defValue) {
		boolean value = defValue;
		try {
			// Throws ClassCastException when the key holds a non-boolean value.
			value = getPrefs().getBoolean(key, defValue);
		}
		catch (ClassCastException e1) {
			e1.printStackTrace();
			// The value may have been stored as a string.
			try {
				// Reads the value as a string instead. Boolean.valueOf gives true only for "true"
				// in any case, and false for any other text. If the value is neither boolean nor
				// string, the second cast fails too and defValue is returned.
				value = Boolean.valueOf(getPrefs().getString(key, String.valueOf(defValue)));
			}
			catch (ClassCastException e2) {
				e2.printStackTrace();
			}
		}
		return value;
	}

	public void putBoolean2(final String key, final boolean value) {
		ThreadPoolManager.getInstance().executeShort(new Runnable() {
			@Override
			public void run() {
				// commit writes synchronously, but on the pool thread, so the caller is not
				// blocked; key and value are captured as finals.
				getPrefs().edit().putBoolean(key, value).commit();
			}
		});
	}

	public int getIgnoreUpdateVersion() {
		return getInt("ignore_update_version", 0);
	}

	public void setSavedUpdateInfo(String json) {
		putString2("saved_update_info", json);
	}

	public void putFloat2(final String key, final float value) {
		ThreadPoolManager.getInstance().executeShort(new Runnable() {
			@Override
			public void run() {
				getPrefs().edit().putFloat(key, value).commit();
			}
		});
	}

	public void remove2(final String key) {
		ThreadPoolManager.getInstance().executeShort(new Runnable() {
			@Override
			public void run() {
				getPrefs().edit().remove(key).commit();
			}
		});
	}

	public void putInt2(final String key, final int value) {
		ThreadPoolManager.getInstance().executeShort(new Runnable() {
			@Override
			public void run() {
				getPrefs().edit().putInt(key, value).commit();
			}
		});
	}

	public void putLong2(final String key, final long value) {
		ThreadPoolManager.getInstance().executeShort(new Runnable() {
			@Override
			public void run() {
				getPrefs().edit().putLong(key, value).commit();
			}
		});
	}

	public void putString2(final String key, final String value) {
		ThreadPoolManager.getInstance().executeShort(new Runnable() {
			@Override
			public void run() {
				getPrefs().edit().putString(key, value).commit();
			}
		});
	}

	public float getFloat(String key, float defValue) {
		// Unlike getBoolean, the other typed getters have no fallback: a value stored under
		// another type throws ClassCastException to the caller.
		return getPrefs().getFloat(key, defValue);
	}

	public int getInt(String key, int defValue) {
		return getPrefs().getInt(key, defValue);
	}

	public long getLong(String key, long defValue) {
		return getPrefs().getLong(key, defValue);
	}

	public String getString(String key, String defValue) {
		return getPrefs().getString(key, defValue);
	}

	/*
	 * The plain-named puts apply, so a read right after one sees it (the disk write follows later).
	 */
	public void putString(String key, String value) {
		getPrefs().edit().putString(key, value).apply();
	}

	public void putBoolean(String key, boolean value) {
		getPrefs().edit().putBoolean(key, value).apply();
	}

	public void putInt(String key, int value) {
		getPrefs().edit().putInt(key, value).apply();
	}

	public void putLong(String key, long value) {
		getPrefs().edit().putLong(key, value).apply();
	}

	public void remove(String key) {
		getPrefs().edit().remove(key).apply();
	}

	/**
	 * Removes every value in this store.
	 */
	public void clear() {
		getPrefs().edit().clear().apply();
	}

	protected String getPrefsName() {
		// Every key lives in this file, so changing the name orphans all the values saved earlier.
		return "gametalk";
	}

}
