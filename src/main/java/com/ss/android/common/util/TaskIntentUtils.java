/*
 * Wraps PackageManager queries so that a null context, an empty package name or a null intent
 * gives null or false without any call. The class also picks the HTTP client from the JVM proxy
 * property, and reports whether the WebView cookie store can be obtained.
 */
package com.ss.android.common.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.webkit.CookieManager;

import java.util.List;

/** Package and intent checks, and the choice of HTTP client. */
public class TaskIntentUtils {

    public static Intent getLaunchIntent(Context context, String packageName) {
        if (context == null || StringUtils.isEmpty(packageName)) {
            return null;
        }
        return context.getPackageManager().getLaunchIntentForPackage(packageName);
    }

    public static boolean isInstalledApp(Context context, String packageName) {
        if (context == null || StringUtils.isEmpty(packageName)) {
            return false;
        }
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0) != null;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isIntentAvailable(Context context, Intent intent) {
        if (context == null || intent == null) {
            return false;
        }
        List<?> list = context.getPackageManager().queryIntentActivities(intent, 0);
        // True only when at least one activity can handle the intent.
        return list != null && !list.isEmpty();
    }

    /** The proxy-routing client is used while a system HTTP proxy is configured. */
    public static boolean isAltClientEnabled(Context context) {
        // The context is not read; only a non-empty http.proxyHost system property counts.
        return !StringUtils.isEmpty(System.getProperty("http.proxyHost"));
    }

    /** The cookie-aware clients need the WebView cookie store, which shares the login cookies. */
    public static boolean isOkHttpAvailable(Context context) {
        try {
            return CookieManager.getInstance() != null;
        } catch (Throwable t) {
            return false;
        }
    }
}
