package com.quavovo.hsing.utils;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;

/**
 * Turns a local file path into the Uri handed back to the web page's file chooser.
 */
public class FileUriHelper {

    /**
     * A file Uri for path, or null when there is no path or no such file.
     */
    public static Uri toUri(Context context, String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        File file = new File(path);
        if (!file.exists()) {
            return null;
        }
        return Uri.fromFile(file);
    }
}
