/*
 * Stateless helpers used around API calls. appendCommonParams builds the query string from AppLog,
 * BaseAppData, NetworkUtils and Build; checkApiException turns a failure into one of four error
 * codes, and getErrorStringId maps a code to the message to show. isValidUrl checks a url before
 * it is used, and getNewItems merges a page of results into a list already held.
 */
package com.ss.android.newmedia;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import com.ss.android.common.AppInfo;
import com.ss.android.common.applog.AppLog;
import com.ss.android.common.util.NetworkUtils;
import com.ss.android.common.util.StringUtils;

import org.apache.http.conn.ConnectTimeoutException;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Helpers for API requests: the common query parameters, error codes, url checks, and list merging. */
public final class ListDiffUtils {
    /** Error codes of failed requests. */
    private static final int ERROR_NO_CONNECTION = 12;
    private static final int ERROR_NETWORK_TIMEOUT = 14;
    private static final int ERROR_NETWORK_ERROR = 15;
    private static final int ERROR_UNKNOWN = 18;

    private ListDiffUtils() {
    }

    /**
     * Appends the parameters every API request carries: the device, the install, the app and its version,
     * the channel, the network type and the system.
     */
    public static void appendCommonParams(StringBuilder url) {
        // A null builder does nothing; the method never creates one.
        if (url == null) {
            return;
        }
        // The app data is optional here: without it only the device and system values are added.
        BaseAppData appData = null;
        try {
            appData = BaseAppData.getInstance();
        } catch (IllegalStateException e) {
            // before the app data exists only the device values can be sent
        }
        char separator = url.indexOf("?") < 0 ? '?' : '&';
        // device_platform is always written first, so the url has a query from here on and
        // appendParam can always start with '&'.
        url.append(separator).append("device_platform=android");
        appendParam(url, "device_id", AppLog.getDeviceId());
        appendParam(url, "iid", AppLog.getInstallId());
        if (appData != null) {
            AppInfo appInfo = appData.getAppContext();
            appendParam(url, "ac", NetworkUtils.getNetworkAccessType(appData.context));
            appendParam(url, "channel", appInfo.getChannel());
            appendParam(url, "aid", String.valueOf(appInfo.getAppId()));
            appendParam(url, "app_name", appData.appName);
            appendParam(url, "version_code", String.valueOf(appInfo.getVersionCode()));
            appendParam(url, "version_name", appInfo.getVersion());
        }
        appendParam(url, "device_type", Build.MODEL);
        appendParam(url, "os_api", String.valueOf(Build.VERSION.SDK_INT));
        appendParam(url, "os_version", Build.VERSION.RELEASE);
    }

    private static void appendParam(StringBuilder url, String name, String value) {
        // Null or empty values leave their parameter out entirely instead of sending an empty one;
        // other values are escaped with Uri.encode.
        if (!StringUtils.isEmpty(value)) {
            url.append('&').append(name).append('=').append(Uri.encode(value));
        }
    }

    /** The error code of a failed request: no connection, a timeout, another network error, or unknown. */
    public static int checkApiException(Context context, Throwable throwable) {
        // No connection is checked first, so even a timeout is reported as no connection when the
        // device is offline.
        if (context != null && !NetworkUtils.isNetworkAvailable(context)) {
            return ERROR_NO_CONNECTION;
        }
        // Both timeout types are IOExceptions too, so this test must come before the IOException
        // test or timeouts would be reported as plain network errors.
        if (throwable instanceof SocketTimeoutException || throwable instanceof ConnectTimeoutException) {
            return ERROR_NETWORK_TIMEOUT;
        }
        if (throwable instanceof IOException) {
            return ERROR_NETWORK_ERROR;
        }
        // Anything not an IOException, null included, is unknown.
        return ERROR_UNKNOWN;
    }

    /** The message shown for a failed request's error code. */
    public static int getErrorStringId(int errorCode) {
        // Any code that is not one of the three network codes falls through to the unknown-error
        // message.
        switch (errorCode) {
            case ERROR_NO_CONNECTION:
                return R.string.ss_states_fail_no_connection;
            case ERROR_NETWORK_TIMEOUT:
                return R.string.ss_states_fail_network_timeout;
            case ERROR_NETWORK_ERROR:
                return R.string.ss_states_fail_network_error;
            default:
                return R.string.ss_error_unknown;
        }
    }

    /** Whether the url is a web address (http or https) with a host. */
    public static boolean isValidUrl(String url) {
        if (StringUtils.isEmpty(url)) {
            return false;
        }
        try {
            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();
            if (scheme == null) {
                return false;
            }
            scheme = scheme.toLowerCase(Locale.US);
            return ("http".equals(scheme) || "https".equals(scheme)) && !StringUtils.isEmpty(uri.getHost());
        } catch (Exception e) {
            return false;
        }
    }

    /** The items of {@code incoming} that {@code held} does not hold yet, each once, in order. */
    public static <T> List<T> getNewItems(List<T> held, List<T> incoming) {
        List<T> result = new ArrayList<>();
        if (incoming == null) {
            return result;
        }
        // For held [a, b] and incoming [b, c, c, null, d] the result is [c, d]: nulls, items
        // already held and repeats within incoming are dropped, and the order is kept.
        for (T item : incoming) {
            // contains compares with equals, so the items' equals decides what counts as the same
            // item; each check scans a whole list.
            if (item == null || result.contains(item) || (held != null && held.contains(item))) {
                continue;
            }
            result.add(item);
        }
        return result;
    }
}
