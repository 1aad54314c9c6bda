/*
 * Stand-in for the TuSdk video-effects SDK: its start-up. It keeps the app key; the licence check
 * (SdkValid) refuses every feature whatever the key.
 */
package org.lasque.tusdk.core;

import android.content.Context;

import org.lasque.tusdk.core.utils.TLog;

public class TuSdk {

    private static Context appContext;
    private static String appKey;

    private TuSdk() {
    }

    public static void enableDebugLog(boolean enable) {
        TLog.enableDebug(enable);
    }

    public static synchronized void init(Context context, String key) {
        appContext = context == null ? null : context.getApplicationContext();
        appKey = key;
        TLog.d("init with key " + key);
    }
}
