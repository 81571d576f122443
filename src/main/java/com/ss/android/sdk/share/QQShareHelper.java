/*
 * Builds a plain-text ACTION_SEND intent restricted to one package and starts it from the given
 * activity. shareToQQ always targets the QQ package. shareToQzone prefers the Qzone package when
 * it is installed and otherwise falls back to QQ.
 */
package com.ss.android.sdk.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

/**
 * Shares a web page to QQ or Qzone by handing a text (title, description, summary and link) to the
 * installed QQ app.
 */
public class QQShareHelper {
    private static final String QQ_PACKAGE = "com.tencent.mobileqq";
    private static final String QZONE_PACKAGE = "com.qzone";

    /**
     * Only checks that the package exists, not that it can take a share intent.
     */
    public static boolean isQQInstalled(Context context) {
        return isInstalled(context, QQ_PACKAGE);
    }

    /** Appended to the app name to form the summary line of a share. */
    public static String getSummarySuffix() {
        return " share";
    }

    public static void shareToQQ(Activity activity, String url, String title, String desc, String image,
            String localPath, String appName, String summary) {
        share(activity, QQ_PACKAGE, url, title, desc, summary);
    }

    public static void shareToQzone(Activity activity, String url, String title, String desc, String image,
            String localPath, String appName, String summary) {
        share(activity, isInstalled(activity, QZONE_PACKAGE) ? QZONE_PACKAGE : QQ_PACKAGE, url, title, desc, summary);
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, which is
     * the false case.
     */
    private static boolean isInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private static void share(Activity activity, String packageName, String url, String title, String desc,
            String summary) {
        StringBuilder text = new StringBuilder();
        // Null or empty parts are skipped, and the rest are joined by newlines in this fixed
        // order. For example, title "T", desc null, summary "S" and url "U" give "T\nS\nU".
        for (String part : new String[]{title, desc, summary, url}) {
            if (part != null && part.length() > 0) {
                if (text.length() > 0) {
                    text.append('\n');
                }
                text.append(part);
            }
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // setPackage limits resolution to that app's activities. If none can take the intent,
        // startActivity throws and the catch below swallows it.
        intent.setPackage(packageName);
        // The subject is the raw title, even when it is null or empty.
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TEXT, text.toString());
        try {
            activity.startActivity(intent);
        } catch (Exception e) {
            // QQ went away since the check
        }
    }
}
