/*
 * Looks up drawable resource ids by name, using the application instance captured at class load.
 */
package com.quavovo.hsing;

import android.content.Context;

public class ResourceHelper {
    private static Context appContext = HSingApplication.getInstance();

    public static final int getDrawableId(String name) {
        return appContext.getResources().getIdentifier(name, "drawable", appContext.getPackageName());
    }

}
