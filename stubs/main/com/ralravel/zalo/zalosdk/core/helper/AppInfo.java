/*
 * Stand-in for the Zalo SDK (renamed com.ralravel.zalo.zalosdk in the app): facts about the app
 * itself: its package and the hash of its signing certificate.
 */
package com.ralravel.zalo.zalosdk.core.helper;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class AppInfo {

    private AppInfo() {
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    /** Base64 of the SHA-1 of the app's first signing certificate; "" when it cannot be read. */
    @SuppressWarnings("deprecation")
    public static String getApplicationHashKey(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_SIGNATURES);
            if (info.signatures == null || info.signatures.length == 0) {
                return "";
            }
            Signature signature = info.signatures[0];
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            return Base64.encode(digest.digest(signature.toByteArray()));
        } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
            return "";
        }
    }
}
