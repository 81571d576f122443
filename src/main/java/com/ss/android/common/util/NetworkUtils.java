/*
 * Keeps process-wide request settings in volatile statics, which setters may write from any thread
 * and which are read at request time. The HttpApi transport is created lazily on first use and
 * then shared. Connectivity helpers fall back to the context stored by setAppContext when given
 * null, so that call should come first. The request methods only adapt arguments and forward to
 * the transport, while the hooks further down supply URL mapping, body reading, file writing and
 * reporting.
 */
package com.ss.android.common.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.webkit.CookieManager;

import com.ss.android.common.applog.AppLog;
import com.ss.android.common.http.Abortable;
import com.ss.android.common.http.HttpApi;
import com.ss.android.common.http.multipart.MultiPart;
import com.ss.android.common.http.impl.ApacheHttpImpl;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

/**
 * The app's network entry: connectivity checks, and every HTTP request, which it hands to the
 * {@link HttpApi} transport ({@link ApacheHttpImpl}). The transport calls back here for shared
 * settings, body reading, file writing, the placeholder-host mapping and request reports.
 *
 * <p>{@code maxLength} arguments limit the bytes read from a response body (0 or less: no limit).
 */
public class NetworkUtils {

    /** Java system property naming the API stand-in (host:port) that serves the placeholder hosts. */
    public static final String API_SERVER_PROPERTY = "essay.api.server";

    private static final String TAG = "NetworkUtils";

    /** The hosts the video statistics probe (local DNS, diagnosis): served by the stand-in like the placeholders. */
    private static final List<String> STATISTICS_PROBE_HOSTS =
            java.util.Arrays.asList("trace-ldns.ksyun.com", "tools.fastweb.com.cn");

    /**
     * NONE, MOBILE and WIFI carry 0, 1 and 2 through getValue, while getNetworkAccessType uses
     * their lower-cased names.
     */
    public enum NetworkType {
        NONE(0), MOBILE(1), WIFI(2);

        private final int value;

        NetworkType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /** Holds the remote address of the connection a request used. */
    public static class RemoteAddrRef {
        /**
         * value starts as null, so the log lines print "ip=null" until it is set.
         */
        public String value;
    }

    /** Told the values of one response header of every API response. */
    public interface ResponseHeaderListener {
        String getHeaderName();

        void onHeaderValues(List<String> values);
    }

    /**
     * Null until setAppContext runs; connectivity calls given a null context then report no
     * network.
     */
    private static volatile Context sAppContext;
    private static volatile HttpApi sHttpApi;
    private static volatile String sDefaultUserAgent;
    private static volatile boolean sTrustAllSsl;
    /**
     * Client reuse starts on; setClientReuseEnabled(false) changes what isClientReuseEnabled
     * reports for later requests.
     */
    private static volatile boolean sClientReuseEnabled = true;
    private static volatile ResponseHeaderListener sResponseHeaderListener;

    /** Called once by the Application; connectivity checks and the cookie clients use this context. */
    public static void setAppContext(Context context) {
        Context app = context != null ? context.getApplicationContext() : null;
        sAppContext = app != null ? app : context;
    }

    public static Context getAppContext() {
        return sAppContext;
    }

    private static HttpApi getHttpApi() {
        // This is double-checked locking. The volatile field makes the fully built ApacheHttpImpl
        // visible to other threads, and the lock ensures only one instance is created.
        if (sHttpApi == null) {
            synchronized (NetworkUtils.class) {
                if (sHttpApi == null) {
                    sHttpApi = new ApacheHttpImpl();
                }
            }
        }
        return sHttpApi;
    }

    // ------------------------------------------------------------------ connectivity

    private static NetworkInfo getActiveNetwork(Context context) {
        // A null argument falls back to the stored application context; with neither, the result
        // is null and the callers report no network.
        Context ctx = context != null ? context : sAppContext;
        if (ctx == null) {
            return null;
        }
        try {
            ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            return cm != null ? cm.getActiveNetworkInfo() : null;
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info != null && info.isConnected();
    }

    public static boolean isWifi(Context context) {
        return getNetworkType(context) == NetworkType.WIFI;
    }

    public static NetworkType getNetworkType(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        if (info == null || !info.isConnected()) {
            return NetworkType.NONE;
        }
        // Every connected type other than Wi-Fi, including ethernet, counts as MOBILE.
        return info.getType() == ConnectivityManager.TYPE_WIFI ? NetworkType.WIFI : NetworkType.MOBILE;
    }

    /** "wifi", "mobile" or "none". */
    public static String getNetworkAccessType(Context context) {
        return getNetworkType(context).name().toLowerCase(Locale.US);
    }

    /** The network's type name, as getNetworkAccessType. */
    public static String getNetworkTypeName(Context context) {
        return getNetworkAccessType(context);
    }

    /** The mobile operator's name, "" when unknown. */
    public static String getNetworkOperatorName(Context context) {
        Context ctx = context != null ? context : sAppContext;
        try {
            // With no context at all, ctx is null, and the resulting NullPointerException is
            // caught, giving "".
            TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            String name = tm != null ? tm.getNetworkOperatorName() : null;
            return name != null ? name : "";
        } catch (Exception e) {
            return "";
        }
    }

    // ------------------------------------------------------------------ requests

    /** GET; returns the body text, or null when the response has none. Non-200 answers throw. */
    public static String executeGet(int maxLength, String url) throws Exception {
        // Behaves like the four-argument executeGet with client reuse and cookie sync both on.
        return getHttpApi().get(maxLength, url, null, true, false, null, true);
    }

    /**
     * GET without the shared client's reuse or cookie sync when false (the statistics' probes of other
     * hosts); returns the body text. Non-200 answers throw.
     */
    public static String executeGet(int maxLength, String url, boolean reuseClient, boolean syncCookies)
            throws Exception {
        return getHttpApi().get(maxLength, url, null, reuseClient, false, null, syncCookies);
    }

    /** Form POST (UTF-8); returns the body text. Redirects are not followed; non-200 answers throw. */
    public static String executePost(int maxLength, String url, List<BasicNameValuePair> params) throws Exception {
        // The copy is needed because a List of BasicNameValuePair is not a List of NameValuePair
        // under Java generics. A null params list becomes an empty form.
        List<NameValuePair> form = new ArrayList<>();
        if (params != null) {
            form.addAll(params);
        }
        return getHttpApi().postForm(maxLength, url, form, true, null);
    }

    /** Multipart POST: the form fields, then the parts of multiPart; returns the body text. */
    public static String executeMultipart(int maxLength, String url, List<BasicNameValuePair> params,
                                          MultiPart multiPart) throws Exception {
        List<NameValuePair> form = new ArrayList<>();
        if (params != null) {
            form.addAll(params);
        }
        return getHttpApi().postMultipart(maxLength, url, form, multiPart, null);
    }

    /** Downloads {@code url} into {@code dir/name} (through {@code name + ".tmp"}). */
    public static boolean download(int maxLength, String url, String dir, String name,
                                   PauseChecker pauseChecker) throws Exception {
        // The Holder created here is not kept, so callers learn only the boolean result.
        return getHttpApi().download(maxLength, url, dir, name, null, new Holder<String>(), null,
                pauseChecker, null, null, null);
    }

    // ------------------------------------------------------------------ transport settings

    public static void setDefaultUserAgent(String userAgent) {
        sDefaultUserAgent = userAgent;
    }

    /** Applies the shared request settings (the app's user agent, when one was set). */
    public static void applyDefaultParams(HttpParams params) {
        // Reading the field once keeps the check and the use on the same value. An unset or empty
        // agent leaves params as they were.
        String userAgent = sDefaultUserAgent;
        if (params != null && !StringUtils.isEmpty(userAgent)) {
            HttpProtocolParams.setUserAgent(params, userAgent);
        }
    }

    public static boolean isClientReuseEnabled() {
        return sClientReuseEnabled;
    }

    public static void setClientReuseEnabled(boolean enabled) {
        sClientReuseEnabled = enabled;
    }

    public static boolean isTrustAllSsl() {
        return sTrustAllSsl;
    }

    public static void setTrustAllSsl(boolean trustAll) {
        sTrustAllSsl = trustAll;
    }

    public static ResponseHeaderListener getResponseHeaderListener() {
        return sResponseHeaderListener;
    }

    public static void setResponseHeaderListener(ResponseHeaderListener listener) {
        sResponseHeaderListener = listener;
    }

    public static CookieManager getCookieManager() {
        try {
            return CookieManager.getInstance();
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Maps the code's placeholder hosts to the API stand-in. When the system property
     * {@value #API_SERVER_PROPERTY} (host:port) is set and the URL's host ends with ".example" (or is
     * one of the STATISTICS_PROBE_HOSTS), returns the URL with scheme http and that host:port, and puts
     * the original host name into {@code remoteAddr[0]} (sent as the Host header). Otherwise returns the
     * URL unchanged.
     */
    public static String resolveUrl(String url, String[] remoteAddr) {
        // The property is read on every call, so setting or clearing it affects the next request.
        String server = System.getProperty(API_SERVER_PROPERTY);
        if (StringUtils.isEmpty(server) || url == null) {
            return url;
        }
        int schemeEnd = url.indexOf("://");
        if (schemeEnd < 0) {
            return url;
        }
        int start = schemeEnd + 3;
        int end = start;
        // The authority ends at the first '/', '?' or '#', or at the end of the string.
        while (end < url.length() && "/?#".indexOf(url.charAt(end)) < 0) {
            end++;
        }
        String host = url.substring(start, end);
        // User info before the last '@' and a port after ':' are stripped, so only the host name
        // is compared, in lower case.
        int at = host.lastIndexOf('@');
        if (at >= 0) {
            host = host.substring(at + 1);
        }
        int colon = host.indexOf(':');
        if (colon >= 0) {
            host = host.substring(0, colon);
        }
        host = host.toLowerCase(Locale.US);
        if (!host.endsWith(".example") && !STATISTICS_PROBE_HOSTS.contains(host)) {
            return url;
        }
        if (remoteAddr != null && remoteAddr.length > 0) {
            remoteAddr[0] = host;
        }
        return "http://" + server + url.substring(end);
    }

    // ------------------------------------------------------------------ bodies and files

    public static boolean isTextContentType(String contentType) {
        // A missing content type counts as text, so such bodies are decoded.
        if (StringUtils.isEmpty(contentType)) {
            return true;
        }
        String type = contentType.toLowerCase(Locale.US);
        // For example, "application/json; charset=utf-8" is text and "image/png" is not.
        return type.startsWith("text/") || type.contains("json") || type.contains("xml")
                || type.contains("javascript") || type.contains("x-www-form-urlencoded");
    }

    /**
     * Reads a response body (gunzipped when {@code gzip}). Text bodies are decoded with
     * {@code charset}; other content types are not decoded and give null. A body longer than
     * {@code maxLength} bytes (when positive) throws an IOException.
     */
    public static String readResponseBody(boolean gzip, boolean text, int maxLength, InputStream in,
                                          String charset) throws IOException {
        if (in == null) {
            return null;
        }
        // With gzip, the limit counts the unpacked bytes, not the bytes received. Neither stream
        // is closed here, because the caller owns in.
        InputStream src = gzip ? new GZIPInputStream(in) : in;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = src.read(buf)) != -1) {
            // The check runs before each write. With maxLength 1024 and 1000 bytes stored, a
            // 100-byte chunk makes 1100 and throws, while a body of exactly 1024 bytes passes.
            if (maxLength > 0 && out.size() + n > maxLength) {
                throw new IOException("response body exceeds " + maxLength + " bytes");
            }
            out.write(buf, 0, n);
        }
        // A non-text body is still read to its end and held to the limit before null is returned.
        if (!text) {
            return null;
        }
        return new String(out.toByteArray(), charset);
    }

    /**
     * Writes a download stream to {@code dir/tmpName} (default {@code name + ".tmp"}) and renames it
     * to {@code dir/name}, which goes into {@code retName}. A pause, seen between chunks, aborts the
     * request and returns false; more than {@code maxLength} bytes (when positive) abort and throw.
     */
    public static boolean downloadFile(InputStream in, long contentLength, Abortable abortable, int maxLength,
                                       String dir, String name, String tmpName, Holder<String> retName,
                                       String extra, PauseChecker pauseChecker) throws IOException {
        // Missing input, folder or name gives false without touching the disk.
        if (in == null || StringUtils.isEmpty(dir) || StringUtils.isEmpty(name)) {
            return false;
        }
        File folder = new File(dir);
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        // With name "a.apk" and no tmpName, the data goes to "a.apk.tmp" first, so an unfinished
        // download never sits under the final name.
        File tmpFile = new File(folder, StringUtils.isEmpty(tmpName) ? name + ".tmp" : tmpName);
        File target = new File(folder, name);
        OutputStream out = new FileOutputStream(tmpFile);
        long total = 0;
        try {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                // The pause is checked after a chunk is read but before it is written, so that
                // chunk is dropped, and the partial temporary file stays on disk.
                if (pauseChecker != null && pauseChecker.isPaused()) {
                    if (abortable != null) {
                        abortable.abort();
                    }
                    return false;
                }
                total += n;
                // total is a long, so the counter does not overflow on large files, and the limit
                // includes the chunk just read.
                if (maxLength > 0 && total > maxLength) {
                    if (abortable != null) {
                        abortable.abort();
                    }
                    throw new IOException("download exceeds " + maxLength + " bytes");
                }
                out.write(buf, 0, n);
            }
        } finally {
            // Closing in finally runs on return, throw and normal completion alike, always before
            // the rename below.
            closeQuietly(out);
        }
        // An old file at the target is deleted first so the rename can take its place.
        if (target.exists() && !target.delete()) {
            throw new IOException("cannot replace " + target);
        }
        if (!tmpFile.renameTo(target)) {
            throw new IOException("cannot rename " + tmpFile);
        }
        if (retName != null) {
            // retName receives the bare name, not the full path.
            retName.value = name;
        }
        return true;
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception e) {
                // nothing to do
            }
        }
    }

    // ------------------------------------------------------------------ reports

    /** A finished request goes to the API monitor (sampling and error aggregation). */
    public static void monitorSuccess(String url, long elapsed, RemoteAddrRef remoteAddr) {
        // Both report hooks forward to AppLog.onApiResult and differ only in the success flag and
        // whether an exception is passed along.
        AppLog.onApiResult(true, url, elapsed, null, remoteAddr);
    }

    public static void monitorError(String url, Exception e, long elapsed, RemoteAddrRef remoteAddr) {
        AppLog.onApiResult(false, url, elapsed, e, remoteAddr);
    }

    public static void logSuccess(long elapsed, long startTime, String url, String logId, RemoteAddrRef remoteAddr) {
        // The success line is built only while debug logging is on, which avoids the string work
        // otherwise.
        if (Logger.debug()) {
            Logger.d(TAG, "ok " + elapsed + "ms " + url + " logid=" + logId
                    + " ip=" + (remoteAddr != null ? remoteAddr.value : null));
        }
    }

    public static void logError(long elapsed, long startTime, String url, String logId, RemoteAddrRef remoteAddr,
                                Exception e) {
        // Failures are always logged at warning level, regardless of the debug setting.
        Logger.w(TAG, "failed " + elapsed + "ms " + url + " logid=" + logId
                + " ip=" + (remoteAddr != null ? remoteAddr.value : null) + ": " + e);
    }
}
