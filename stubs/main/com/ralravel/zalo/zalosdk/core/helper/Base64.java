/*
 * Stand-in for the Zalo SDK (renamed com.ralravel.zalo.zalosdk in the app): Base64 text of bytes,
 * on one line.
 */
package com.ralravel.zalo.zalosdk.core.helper;

public class Base64 {

    private Base64() {
    }

    public static String encode(byte[] data) {
        return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
    }
}
