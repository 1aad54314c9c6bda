/*
 * Stand-in for the Zalo SDK (renamed com.ralravel.zalo.zalosdk in the app): starts the SDK for the
 * application.
 */
package com.ralravel.zalo.zalosdk.oauth;

import android.app.Application;

public class ZaloSDKApplication {

    private ZaloSDKApplication() {
    }

    public static void wrap(Application application) {
        ZaloSDK.Instance.init(application);
    }
}
