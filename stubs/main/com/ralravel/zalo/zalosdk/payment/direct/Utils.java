/*
 * Stand-in for the Zalo SDK (renamed com.ralravel.zalo.zalosdk in the app): helpers of its payment
 * part; the app uses only the language code.
 */
package com.ralravel.zalo.zalosdk.payment.direct;

import android.content.Context;

import java.util.Locale;

public class Utils {

    private Utils() {
    }

    /** Language code of the app's current configuration, e.g. "vi" or "en". */
    public static String getLanguage(Context context) {
        Locale locale = context.getResources().getConfiguration().getLocales().get(0);
        return locale == null ? "" : locale.getLanguage();
    }
}
