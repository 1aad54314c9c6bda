/*
 * Logging out resets per-session state: it zeroes the app and logger counters, clears stored
 * preferences, friends and collected songs, and drops the user and token keys, uid and token.
 */
package com.quavovo.hsing.utils;

import com.quavovo.hsing.HSingApplication;

public class LogoutHelper {

    public static void logout() {
        clearSession();
    }

    public static void clearSession() {
        HSingApplication.getInstance().counter = 0;
        AppLogger.debugCounter = 0;
        EmptyTasks.doNothing();
        AppPreferences.getInstance().clear();
        FriendManager.getInstance().clearAll();
        CollectSongManager.getInstance().clearCollect();
        HSingApplication.getInstance().extra = 0;
        HSingApplication.getInstance().userKey = null;
        HSingApplication.getInstance().tokenKey = null;
        HSingApplication.getInstance().setUid(0);
        HSingApplication.getInstance().setToken(null);
    }
}
