/*
 * Static helpers built around one url test: isHttpUrl decides whether downloadFile runs at all,
 * whether openUrl uses the app's browser or another of its screens, and whether downloadApp
 * starts. downloadApp works out a target directory and a file name, then calls downloadFile on a
 * thread of its own. downloadFile wraps NetworkUtils.download and turns any throwable into false,
 * so callers only ever see a boolean. The class keeps no state and cannot be instantiated.
 */
package com.ss.android.newmedia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.ss.android.common.applog.AppLog2;
import com.ss.android.common.util.Holder;
import com.ss.android.common.util.Logger;
import com.ss.android.common.util.NetworkUtils;
import com.ss.android.common.util.PauseChecker;
import com.ss.android.common.util.StringUtils;
import com.ss.android.common.util.TaskIntentUtils;
import com.ss.android.common.util.ToastUtils;
import com.ss.android.sdk.activity.BrowserActivity;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

import java.io.File;
import java.util.List;
import java.util.Locale;

/** Downloads, url checks and the opening of app links. */
public final class DownloadUtils {
    private static final String TAG = "DownloadUtils";

    private DownloadUtils() {
    }

    /** Whether the url is an http or https address. */
    public static boolean isHttpUrl(String url) {
        // A null url is simply not a web address, so callers need no null check of their own.
        if (url == null) {
            return false;
        }
        String lower = url.trim().toLowerCase(Locale.US);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /**
     * Downloads the url into {@code dir/name} (through a ".tmp" file); at most {@code maxLength} bytes when
     * positive. The name goes into {@code retFileName}. {@code headers}, {@code tmpName} and {@code extra}
     * are not passed on: the transport's download sends no headers and names its temporary file itself.
     * Returns false when the download failed or was paused.
     */
    public static boolean downloadFile(Context context, int maxLength, String url, List<NameValuePair> headers,
                                       String dir, String tmpName, String name, Holder<String> retFileName,
                                       String extra, PauseChecker pauseChecker) {
        // Bad input returns false before any network work, so a non-web url, or a missing
        // directory or file name, never reaches the transport.
        if (!isHttpUrl(url) || StringUtils.isEmpty(dir) || StringUtils.isEmpty(name)) {
            return false;
        }
        try {
            // retFileName is written only after a successful download, so on failure it keeps
            // whatever value the caller put in it.
            boolean success = NetworkUtils.download(maxLength, url, dir, name, pauseChecker);
            if (success && retFileName != null) {
                retFileName.value = name;
            }
            return success;
        } catch (Throwable t) {
            // Every throwable, errors included, is logged and reported as false; this method never
            // throws.
            Logger.w(TAG, "download " + url + " failed: " + t);
            return false;
        }
    }

    /**
     * Opens a link of the app: a web url in the app's browser, any other url (sslocal://...) in the app's
     * screen that handles it, if there is one.
     */
    public static void openUrl(Activity activity, String url) {
        if (activity == null || StringUtils.isEmpty(url)) {
            return;
        }
        Intent intent;
        // Web urls go to BrowserActivity with the url as its data, so they open inside the app and
        // not in an outside browser.
        if (isHttpUrl(url)) {
            intent = new Intent(activity, BrowserActivity.class);
            intent.setData(Uri.parse(url));
        } else {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.setPackage(activity.getPackageName());
            // Without this check startActivity would throw when no screen of the app handles the
            // url; here such a url is only logged.
            if (!TaskIntentUtils.isIntentAvailable(activity, intent)) {
                Logger.w(TAG, "no screen opens " + url);
                return;
            }
        }
        activity.startActivity(intent);
    }

    /**
     * Downloads an app's package into the downloads directory, off the calling thread, and logs the
     * start with the extra's label and ext_json. With {@code showToast} the user is told it started.
     */
    public static void downloadApp(final String url, String appName, Context context, boolean showToast,
                                   JSONObject extra) {
        if (context == null || !isHttpUrl(url)) {
            return;
        }
        // The worker thread holds the application context, not the caller's, so a screen that
        // closes is not kept alive by the download.
        final Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        File base = appContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        // getExternalFilesDir returns null when external storage can't be used; the app's internal
        // files directory is used then.
        if (base == null) {
            base = new File(appContext.getFilesDir(), "downloads");
        }
        final String dir = base.getPath();
        String label = StringUtils.isEmpty(appName) ? Uri.parse(url).getLastPathSegment() : appName;
        if (StringUtils.isEmpty(label)) {
            label = "app";
        }
        // Characters other than letters, digits, '.', '_' and '-' become '_', and ".apk" is added
        // unless the label already ends with it: "Big Game 2" becomes "Big_Game_2.apk", and
        // "game.apk" stays as it is.
        final String name = label.replaceAll("[^A-Za-z0-9._-]", "_") + (label.endsWith(".apk") ? "" : ".apk");
        if (showToast) {
            ToastUtils.showToast(context, 0, context.getString(R.string.ss_download_app_start, label));
        }
        // The start is logged at once on the calling thread, before the download has run, so it is
        // logged even if the download later fails.
        AppLog2.onEvent(appContext, "download_app", "start", extra != null ? extra.optString("label") : null,
                0, 0, extra != null ? extra.optJSONObject("ext_json") : null);
        new Thread("AppDownload") {
            @Override
            public void run() {
                // maxLength -1 sets no size limit, and no result holder or pause checker is given,
                // so the download runs to its end and only its outcome is logged.
                boolean success = downloadFile(appContext, -1, url, null, dir, null, name, null, null, null);
                Logger.d(TAG, "app download " + url + " success " + success);
            }
        }.start();
    }
}
