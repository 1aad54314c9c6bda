/*
 * Stand-in for the AppsFlyer SDK: install tracking. No attribution service is reachable from this
 * build: startTracking reports to the listener, on the main thread, that conversion data could not
 * be loaded.
 */
package com.appsflyer;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class AppsFlyerLib {

    private static AppsFlyerLib instance;

    private AppsFlyerConversionListener conversionListener;

    public static synchronized AppsFlyerLib getInstance() {
        if (instance == null) {
            instance = new AppsFlyerLib();
        }
        return instance;
    }

    public void setDebugLog(boolean debugLog) {
    }

    public void setAndroidIdData(String androidId) {
    }

    public AppsFlyerLib init(String devKey, AppsFlyerConversionListener listener, Context context) {
        this.conversionListener = listener;
        return this;
    }

    public void startTracking(Application application) {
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
    }
}
