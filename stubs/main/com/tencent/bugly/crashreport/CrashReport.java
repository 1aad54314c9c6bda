/*
 * Stand-in for Tencent Bugly's crash reporter: no crash service is reachable from this build, so it
 * keeps the app id and user id it is given and writes them to the device log; nothing is uploaded.
 */
package com.tencent.bugly.crashreport;

import android.content.Context;
import android.util.Log;

public class CrashReport {

    private static final String TAG = "CrashReport";

    private static String appId;
    private static String userId;

    private CrashReport() {
    }

    public static synchronized void initCrashReport(Context context, String appId, boolean isDebug) {
        CrashReport.appId = appId;
        Log.i(TAG, "init app " + appId + (isDebug ? " (debug)" : ""));
    }

    public static synchronized void setUserId(String userId) {
        CrashReport.userId = userId;
        Log.i(TAG, "user " + userId);
    }
}
