/*
 * Stand-in for Tencent Bugly's crash reporter: no crash service is reachable from this build, so
 * nothing is recorded or uploaded.
 */
package com.tencent.bugly.crashreport;

import android.content.Context;

public class CrashReport {

    private CrashReport() {
    }

    public static void initCrashReport(Context context, String appId, boolean isDebug) {
    }

    public static void setUserId(String userId) {
    }
}
