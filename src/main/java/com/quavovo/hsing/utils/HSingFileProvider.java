/*
 * Turns a file into a Uri for sharing with other apps: a FileProvider content Uri from API 24,
 * otherwise a plain file Uri.
 */
package com.quavovo.hsing.utils;

import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import com.quavovo.hsing.HSingApplication;

import java.io.File;

public class HSingFileProvider extends FileProvider {


    public static Uri toShareUri(File file) {
        Uri variableUri = null;
        if (Build.VERSION.SDK_INT >= 24) {
            // The authority must match this app's declared provider.
            String authority = HSingApplication.getInstance().getPackageName() + ".file.provider";
            variableUri = FileProvider.getUriForFile(HSingApplication.getInstance(), authority, file);
        } else {
            variableUri = Uri.fromFile(file);
        }
        return variableUri;
    }
}
