/*
 * Static logging helpers: the leveled methods forward to BuglyLog, logWithThread adds the calling
 * thread's name and id, and startTimer and logElapsedTime measure elapsed milliseconds per named
 * station through a shared map.
 */
package com.quavovo.hsing.utils;

import android.util.Log;

import com.tencent.bugly.crashreport.BuglyLog;

import java.util.ArrayList;
import java.util.HashMap;

public class AppLogger {
	public static int debugCounter = 0;

	static {
		new ArrayList<Object>();
	}
	
	public static void debug(String component, String message) {
        BuglyLog.d(component, message);
	}

	public static void logWithThread( String message) {
		String threadName = Thread.currentThread().getName();

		AppLogger.info("hsing_jni", message + ", thread name :" + (threadName == null ? "null" : threadName) + ", thread id : " + Thread.currentThread().getId());
	}

	public static void info(String component, String message) {
        BuglyLog.i(component, message);
	}

	public static void i(String component, String message) {
        info(component, message);
	}

	public static void warn(String component, String message) {
        BuglyLog.w(component, message);
	}

	public static void logWarn(String component, String message) {
        warn(component, message);
    }

    public static void error(String component, String message) {
        BuglyLog.e(component, message);
    }

	/**
	 * Holds start times keyed by station name; it stays null until the first startTimer call,
	 * which is why logElapsedTime checks for null.
	 */
	private static HashMap<String, Long> timestamps = null;

	public static void logElapsedTime(String station) {
		// Removing the entry means each start is good for one reading; a station with no pending
		// start logs the current epoch milliseconds instead of a duration.
		Long begin = timestamps != null ? timestamps.remove(station) : null;

		if (begin != null) {
			long elapsed = System.currentTimeMillis() - begin.longValue();
			Log.i("TEST", "time " + station + " --> " + elapsed);
		}
		else {
			Log.i("TEST", "time " + station + " --> " + System.currentTimeMillis());
		}
	}

	public static void startTimer(String station) {
		if (timestamps == null) {
			timestamps = new HashMap<String, Long>();
		}

		// Calling again for the same station overwrites the earlier start time.
		timestamps.put(station, System.currentTimeMillis());
	}
}
