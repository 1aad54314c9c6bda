/*
 * Stand-in for the TuSdk video-effects SDK: its log, written to the device log under "TuSdk".
 */
package org.lasque.tusdk.core.utils;

import android.util.Log;

public class TLog {

    private static final String TAG = "TuSdk";
    private static boolean debug;

    private TLog() {
    }

    public static void enableDebug(boolean enable) {
        debug = enable;
    }

    public static void d(String message) {
        if (debug) {
            Log.d(TAG, String.valueOf(message));
        }
    }

    public static void e(String message) {
        Log.e(TAG, String.valueOf(message));
    }
}
