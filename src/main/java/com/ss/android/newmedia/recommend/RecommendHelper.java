/*
 * Adds the app's name and package name to a Bundle of extras.
 */
package com.ss.android.newmedia.recommend;

import android.content.Context;
import android.os.Bundle;

/** Fills the extras of the recommended-apps screen. */
public final class RecommendHelper {
    private RecommendHelper() {
    }

    /** The app's name and package, so the screen can name the app and leave it out of the list. */
    public static void fillExtras(Context context, Bundle extras, String appName) {
        // With no extras nothing is added. With no context, only the package name is left out.
        if (extras == null) {
            return;
        }
        extras.putString("app_name", appName);
        if (context != null) {
            extras.putString("package_name", context.getPackageName());
        }
    }
}
