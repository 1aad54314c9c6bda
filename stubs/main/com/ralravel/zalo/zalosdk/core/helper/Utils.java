/*
 * Stand-in for the Zalo SDK (renamed com.ralravel.zalo.zalosdk in the app): helpers for resources
 * looked up by name, the soft keyboard and phone numbers.
 */
package com.ralravel.zalo.zalosdk.core.helper;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class Utils {

    private Utils() {
    }

    /** Id of the app resource of the given name and type ("id", "string", ...), 0 when none. */
    public static int getResourceId(Context context, String name, String type) {
        if (context == null) {
            return 0;
        }
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static void hideSoftKeyboard(Activity activity) {
        if (activity == null) {
            return;
        }
        View focus = activity.getCurrentFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (focus != null && imm != null) {
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    /**
     * The national number as shown after its country code: digits only, without the leading
     * trunk 0. "090 123-4567" with "84" gives "901234567".
     */
    public static String getFormatStringPhoneNumber(String phoneNumber, String countryCode) {
        if (phoneNumber == null) {
            return "";
        }
        String digits = phoneNumber.replaceAll("\\D", "");
        if (!TextUtils.isEmpty(countryCode)) {
            while (digits.startsWith("0")) {
                digits = digits.substring(1);
            }
        }
        return digits;
    }
}
