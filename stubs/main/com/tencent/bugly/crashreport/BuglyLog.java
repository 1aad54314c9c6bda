/*
 * Stand-in for Tencent Bugly's log: no crash service is reachable from this build, so lines go to
 * the device log only.
 */
package com.tencent.bugly.crashreport;

import android.util.Log;

public class BuglyLog {

    private BuglyLog() {
    }

    public static void d(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }

    public static void i(String tag, String message) {
        Log.i(tag, String.valueOf(message));
    }

    public static void w(String tag, String message) {
        Log.w(tag, String.valueOf(message));
    }

    public static void e(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }
}
