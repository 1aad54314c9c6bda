/*
 * Stand-in for the Zalo SDK (renamed com.ralravel.zalo.zalosdk in the app): the SDK singleton. Its
 * app id is read, when ZaloSDKApplication.wrap starts the SDK, from the application meta-data
 * "zalosdk_app_id"; 0 when absent.
 */
package com.ralravel.zalo.zalosdk.oauth;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public enum ZaloSDK {
    Instance;

    public static final String META_APP_ID = "zalosdk_app_id";

    private long appId;

    synchronized void init(Context context) {
        appId = 0;
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            if (info.metaData != null) {
                Object value = info.metaData.get(META_APP_ID);
                if (value instanceof Number) {
                    appId = ((Number) value).longValue();
                } else if (value != null) {
                    appId = Long.parseLong(value.toString().trim());
                }
            }
        } catch (PackageManager.NameNotFoundException | NumberFormatException e) {
            appId = 0;
        }
    }

    public synchronized long getAppID() {
        return appId;
    }
}
