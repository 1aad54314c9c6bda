package com.quavovo.hsing.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import com.quavovo.hsing.HSingApplication;

import java.util.Locale;

/**
 * Locale of the app's resources, used to pick the values-xx folder of the server string
 * overrides.
 */
public class LocaleUtils {

    /**
     * The locale of the application's current configuration, or the default locale before the
     * application exists.
     */
    public static Locale getLocale() {
        HSingApplication app = HSingApplication.getInstance();
        if (app != null) {
            Configuration configuration = app.getResources().getConfiguration();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                if (!configuration.getLocales().isEmpty()) {
                    return configuration.getLocales().get(0);
                }
            } else if (configuration.locale != null) {
                return configuration.locale;
            }
        }
        return Locale.getDefault();
    }

    /**
     * Re-applies the current locale to the context's resources and reloads the string and
     * integer overrides for it. Called once the values package check has finished.
     */
    public static void applyLocale(Context context) {
        Locale locale = getLocale();
        Resources resources = context.getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            configuration.setLayoutDirection(locale);
        }
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        ResourceManager.getInstance().reloadOverrides();
    }
}
