/*
 * Stand-in for the TuSdk video-effects SDK: its start-up. The licence check (SdkValid) refuses
 * every feature whatever the key.
 */
package org.lasque.tusdk.core;

import android.content.Context;

import org.lasque.tusdk.core.utils.TLog;

public class TuSdk {

    private TuSdk() {
    }

    public static void enableDebugLog(boolean enable) {
        TLog.enableDebug(enable);
    }

    public static void init(Context context, String key) {
        TLog.d("init with key " + key);
    }
}
