/*
 * Stand-in for the Zalo SDK (renamed com.ralravel.zalo.zalosdk in the app): its log, written to
 * the device log under "ZaloSDK".
 */
package com.ralravel.zalo.zalosdk.core.log;

public class Log {

    private static final String TAG = "ZaloSDK";

    private Log() {
    }

    public static void e(String message) {
        android.util.Log.e(TAG, String.valueOf(message));
    }
}
