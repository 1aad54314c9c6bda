/*
 * Stand-in for the Facebook SDK's app events: no events service is reachable from this build, so
 * app activation and events are not recorded.
 */
package com.facebook.appevents;

import android.app.Application;
import android.content.Context;

public class AppEventsLogger {

    private AppEventsLogger() {
    }

    public static void activateApp(Application application) {
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String eventName) {
    }
}
