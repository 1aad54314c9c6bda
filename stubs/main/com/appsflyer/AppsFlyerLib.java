/*
 * Stand-in for the AppsFlyer SDK: install tracking. No attribution service is reachable from this
 * build: it keeps the key, device and user ids it is given, and startTracking reports to the
 * listener, on the main thread, that conversion data could not be loaded.
 */
package com.appsflyer;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

public class AppsFlyerLib {

    private static final String TAG = "AppsFlyer";
    private static AppsFlyerLib instance;

    private boolean debugLog;
    private String androidId;
    private String devKey;
    private String customerUserId;
    private AppsFlyerConversionListener conversionListener;

    public static synchronized AppsFlyerLib getInstance() {
        if (instance == null) {
            instance = new AppsFlyerLib();
        }
        return instance;
    }

    public void setDebugLog(boolean debugLog) {
        this.debugLog = debugLog;
    }

    public void setAndroidIdData(String androidId) {
        this.androidId = androidId;
    }

    public AppsFlyerLib init(String devKey, AppsFlyerConversionListener listener, Context context) {
        this.devKey = devKey;
        this.conversionListener = listener;
        return this;
    }

    public void startTracking(Application application) {
        if (TextUtils.isEmpty(devKey)) {
            Log.e(TAG, "startTracking before init: no dev key");
            return;
        }
        if (debugLog) {
            Log.d(TAG, "startTracking " + application.getPackageName() + " device " + androidId);
        }
        final AppsFlyerConversionListener listener = conversionListener;
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onInstallConversionFailure("attribution service not available");
                }
            });
        }
    }

    public void setCustomerUserId(String customerUserId) {
        this.customerUserId = customerUserId;
        if (debugLog) {
            Log.d(TAG, "customer user id " + customerUserId);
        }
    }
}
