/*
 * Loads the application's manifest meta-data once into a process-wide instance and answers string
 * lookups from that bundle. The first caller's context decides which package is read, and later
 * contexts passed to getInstance are ignored.
 */
package com.ss.android.common.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

/** Reads the app's build settings from the manifest's application meta-data. */
public class AppConfigUtils {

    private static AppConfigUtils sInstance;

    private final Bundle metaData;

    private AppConfigUtils(Context context) {
        Bundle data = null;
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            data = info.metaData;
        } catch (Exception e) {
            Logger.w("AppConfigUtils", "no meta-data: " + e);
        }
        // A missing meta-data block or a failed lookup leaves an empty Bundle, so every getString
        // then returns its default.
        metaData = data != null ? data : new Bundle();
    }

    public static synchronized AppConfigUtils getInstance(Context context) {
        if (sInstance == null) {
            // Keeping the application context means the shared instance never holds an Activity.
            Context app = context.getApplicationContext();
            sInstance = new AppConfigUtils(app != null ? app : context);
        }
        return sInstance;
    }

    public String getString(String key, String defaultValue) {
        Object value = metaData.get(key);
        // Non-string meta-data comes back as its text, so an integer 5 gives "5" and a boolean
        // gives "true".
        return value != null ? String.valueOf(value) : defaultValue;
    }
}
