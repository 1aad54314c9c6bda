package com.quavovo.hsing.utils;

import java.io.File;

public class FileCacheStore {

	// The flag is cleared and set again within one load: apply keeps the two in order (putBoolean2
	// commits each on a pool thread of its own, where the clear could land after the set).
	public static void clearCacheFlag(String key) {
		AppPrefs.getInstance().getPrefs().edit().putBoolean("cache_" + key, false).apply();
	}
	
	public static void setCacheFlag(String key) {
		AppPrefs.getInstance().getPrefs().edit().putBoolean("cache_" + key, true).apply();
	}

	/**
	 * Returns "" unless the flag "cache_" plus the key is true. A file written by writeCache is
	 * ignored until setCacheFlag.
	 */
	public static String readCache(String key) {
		if (!AppPrefs.getInstance().getBoolean("cache_" + key, false)) {
			return "";
		}
		String s = FileUtils.readFile(new File(FileUtils.getCacheDir(), key), false);
		return s == null ? "" : s;
	}

	public static void writeCache(String key, String value) {
		FileUtils.writeFile(new File(FileUtils.getCacheDir(), key), value, false);
	}
}
