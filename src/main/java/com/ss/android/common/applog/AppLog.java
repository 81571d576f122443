/*
 * Keeps the device id, the install id and the log config in the applog_stats preferences, and runs
 * registration and upload on one HandlerThread. init loads the stored state, builds the
 * NetworkReporter from the config and schedules tick once a minute. checkActivate posts its
 * registration check to the same thread, where tick may also register, so these steps run one
 * after another. register updates the statics and the preferences and then tells the
 * ConfigListener, and header() puts the same statics into every request. AppLog2 and logEvent
 * write rows to LogDatabase, and upload sends them in batches.
 */
package com.ss.android.common.applog;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import com.ss.android.common.AppInfo;
import com.ss.android.common.util.Logger;
import com.ss.android.common.util.NetworkUtils;
import com.ss.android.common.util.SharedPrefsEditorCompat;
import com.ss.android.common.util.StringUtils;
import com.ss.android.newmedia.ListDiffUtils;
import com.ss.android.utility.HashUtils;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The device's standing with the log server, and the log pipeline.
 * <ul>
 * <li>Registration (also the "activation" of each app version): POST {@link #REGISTER_URL} gives the
 * device id, the install id and the log config (API monitor rules, DNS report hosts, push switches).</li>
 * <li>Every minute on its own thread: the API monitor's aggregated errors are flushed, the DNS report
 * runs when due, and stored events and monitor logs are uploaded to {@link #UPLOAD_URL}.</li>
 * </ul>
 * Nothing is sent before the log session has started (the user allowed network use).
 */
public class AppLog {

    /** Receives the events and actions the log server pushes to the app. */
    public interface EventListener {
        void onEventReceived(long id, String event, JSONObject extra);

        void onActionReceived(long id, String action, JSONObject extra);
    }

    /** Receives changes of the device's standing with the log server (the app object, see setConfigListener). */
    public interface ConfigListener {
        /**
         * Called by register after the new ids have been stored.
         */
        void onDeviceRegistered();

        void onAccountStateChanged(boolean enable);

        void onAccountStateChanged(boolean enable, int count);
    }

    static final String REGISTER_URL = "http://log.service.example/service/2/device_register/";
    static final String UPLOAD_URL = "http://log.service.example/service/2/app_log/";
    /**
     * Holds device_id, install_id, config, registered_version_code and last_dns_report_time.
     */
    private static final String PREFS = "applog_stats";
    /**
     * 60 × 1000 ms, so tick runs once a minute.
     */
    private static final long TICK_MS = 60 * 1000L;
    /**
     * The most stored rows sent in one upload.
     */
    private static final int UPLOAD_BATCH = 100;

    /**
     * The application context, so that no screen is kept alive by this static.
     */
    private static Context sContext;
    /**
     * Null until init has run; checkActivate returns early while it is null.
     */
    private static Handler sWorker;
    private static NetworkReporter sReporter;
    private static volatile long sUserId;
    /**
     * Empty until the first registration succeeds; an empty id makes checkActivate and tick
     * register.
     */
    private static volatile String sDeviceId = "";
    private static volatile String sInstallId = "";
    /**
     * Never null. It is replaced as a whole and never edited in place, so a reader sees either the
     * old config or the new one.
     */
    private static volatile JSONObject sConfig = new JSONObject();
    private static volatile JSONObject sAppTrack;
    private static volatile ConfigListener sConfigListener;

    public static synchronized void init(Context context) {
        // Only the first call with a non-null context takes effect; later calls return at once.
        if (sContext != null || context == null) {
            return;
        }
        Context app = context.getApplicationContext();
        // Falls back to the given context when getApplicationContext returns null.
        sContext = app != null ? app : context;
        SharedPreferences prefs = sContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        sDeviceId = prefs.getString("device_id", "");
        sInstallId = prefs.getString("install_id", "");
        try {
            sConfig = new JSONObject(prefs.getString("config", "{}"));
        } catch (Exception e) {
            sConfig = new JSONObject();
        }
        sReporter = new NetworkReporter(sContext);
        // Passes false here for the stored config, while register passes true for config that has
        // just come from the server.
        sReporter.updateConfig(sConfig, false);
        // Restores the time that tick last saved, so the reporter does not start from zero after a
        // restart.
        sReporter.setLastDnsReportTime(prefs.getLong("last_dns_report_time", 0));

        HandlerThread thread = new HandlerThread("AppLog");
        thread.start();
        sWorker = new Handler(thread.getLooper());
        // The first tick comes one minute after init. Each run reposts itself when it ends, so the
        // minute is counted from the end of the previous tick and a slow upload pushes the next
        // one back.
        sWorker.postDelayed(new Runnable() {
            @Override
            public void run() {
                tick();
                sWorker.postDelayed(this, TICK_MS);
            }
        }, TICK_MS);
    }

    /** Registers the device in the background when it has no id yet or the app version changed. */
    public static void checkActivate(Context context) {
        // checkActivate can be the first call, because it runs init itself.
        init(context);
        Handler worker = sWorker;
        if (worker == null) {
            return;
        }
        worker.post(new Runnable() {
            @Override
            public void run() {
                // This runs on the worker thread because register does network I/O. It shares the
                // thread with tick, so the two never overlap.
                int versionCode = versionCode();
                int registered = sContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                        .getInt("registered_version_code", 0);
                // For example, with a stored device id and registered_version_code 5 while the app
                // is now version 6, the device registers again. A first install has no id and
                // registers in any case.
                if (StringUtils.isEmpty(sDeviceId) || registered != versionCode) {
                    register();
                }
            }
        });
    }

    /** The Application registers the app object here; it is told when the device got registered. */
    public static void setConfigListener(ConfigListener listener) {
        sConfigListener = listener;
    }

    /**
     * The url with the parameters every request to the app's API carries (device, install, app,
     * channel, network, system); another url is returned unchanged.
     */
    public static String addCommonParams(String url, boolean isApi) {
        // Non-API urls and null are returned as they are.
        if (!isApi || url == null) {
            return url;
        }
        StringBuilder builder = new StringBuilder(url);
        ListDiffUtils.appendCommonParams(builder);
        return builder.toString();
    }

    public static String getDeviceId() {
        return sDeviceId;
    }

    public static String getInstallId() {
        return sInstallId;
    }

    public static long getUserId() {
        return sUserId;
    }

    public static void setUserId(long userId) {
        sUserId = userId;
    }

    /** 1 when the log config allows the push service of this type, else 0. */
    public static int getAllowPushService(int type) {
        // For example, if allow_push_service is [1, 3], type 3 gives 1 and type 2 gives 0; a
        // missing array gives 0.
        JSONArray allowed = sConfig.optJSONArray("allow_push_service");
        if (allowed != null) {
            for (int i = 0; i < allowed.length(); i++) {
                if (allowed.optInt(i, -1) == type) {
                    return 1;
                }
            }
        }
        return 0;
    }

    public static int getHttpMonitorPort() {
        // Gives 0 when the config has no port.
        return sConfig.optInt("http_monitor_port", 0);
    }

    /** The install's channel record read from the package; sent with the next registration. */
    public static void setAppTrack(JSONObject appTrack) {
        sAppTrack = appTrack;
    }

    public static String getAppVersion() {
        PackageInfo info = packageInfo(sContext, 0);
        // Gives null when the package info cannot be read.
        return info != null ? info.versionName : null;
    }

    /** MD5 of the app's signing certificate, "" when it cannot be read. */
    @SuppressWarnings("deprecation")
    public static String getSignatureHash(Context context) {
        PackageInfo info = packageInfo(context, PackageManager.GET_SIGNATURES);
        if (info == null || info.signatures == null || info.signatures.length == 0) {
            return "";
        }
        // Only the first signature is hashed.
        return HashUtils.md5(info.signatures[0].toCharsString());
    }

    /** Stores a log of its own kind (e.g. "video_playq": the JSON of one video play) for upload. */
    public static void logEvent(Context context, String event, JSONObject data) {
        // A null context, an empty event name or null data is dropped without any error.
        if (context == null || StringUtils.isEmpty(event) || data == null) {
            return;
        }
        // Stored under the event name as its type; upload sends such rows in log_data, with
        // log_type set to that name.
        LogDatabase.getInstance(context).insertMonLog(event, data.toString());
    }

    /** The code a request failure is reported with: the HTTP status of an error answer, else a code below 200. */
    public static int getExceptionErrorCode(Throwable e, String[] ipOut) {
        return ApiErrorParser.parseStatusCode(e, ipOut);
    }

    /** Fed by NetworkUtils for every finished API request. */
    public static void onApiResult(boolean ok, String url, long elapsed, Throwable e,
                                   NetworkUtils.RemoteAddrRef remoteAddr) {
        // A local copy is used; before init the reporter is null and the result is dropped.
        NetworkReporter reporter = sReporter;
        if (reporter != null) {
            reporter.onApiResult(ok, url, elapsed, e, remoteAddr);
        }
    }

    private static PackageInfo packageInfo(Context context, int flags) {
        if (context == null) {
            return null;
        }
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), flags);
        } catch (Exception e) {
            return null;
        }
    }

    private static int versionCode() {
        // The version code from AppInfo is preferred, then the package's own; 0 if neither is
        // available.
        AppInfo appInfo = AppLogSession.getInstance(sContext).getAppInfo();
        if (appInfo != null) {
            return appInfo.getVersionCode();
        }
        PackageInfo info = packageInfo(sContext, 0);
        return info != null ? info.versionCode : 0;
    }

    private static boolean canSend() {
        // Both the started log session and an available network are required.
        return AppLogSession.getInstance(sContext).isStarted() && NetworkUtils.isNetworkAvailable(sContext);
    }

    static void tick() {
        // The monitor flush and the DNS check run before the canSend gate, so they happen on every
        // tick.
        sReporter.flushErrorEntries(false);
        long dnsTime = sReporter.reportDnsIfNeeded();
        // Only a positive return from reportDnsIfNeeded is stored, as the new last report time.
        if (dnsTime > 0) {
            SharedPreferences.Editor editor = sContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
            editor.putLong("last_dns_report_time", dnsTime);
            SharedPrefsEditorCompat.apply(editor);
        }
        if (!canSend()) {
            return;
        }
        // Registration is retried on each tick for as long as no device id is stored.
        if (StringUtils.isEmpty(sDeviceId)) {
            register();
        }
        upload();
    }

    private static JSONObject header() throws Exception {
        // aid and channel are included only when the session has AppInfo; the ids and the user id
        // are read fresh for each request.
        JSONObject header = new JSONObject();
        AppInfo appInfo = AppLogSession.getInstance(sContext).getAppInfo();
        if (appInfo != null) {
            header.put("aid", appInfo.getAppId());
            header.put("channel", appInfo.getChannel());
        }
        header.put("version_code", versionCode());
        header.put("device_id", sDeviceId);
        header.put("install_id", sInstallId);
        header.put("user_id", sUserId);
        return header;
    }

    /** POST {@link #REGISTER_URL}; the answer's data carries device_id, install_id and config. */
    static void register() {
        // Registration needs the same two conditions as an upload.
        if (!canSend()) {
            return;
        }
        try {
            JSONObject header = header();
            header.put("package", sContext.getPackageName());
            header.put("app_version", getAppVersion());
            header.put("os_version", Build.VERSION.RELEASE);
            header.put("device_model", Build.MODEL);
            if (sAppTrack != null) {
                header.put("app_track", sAppTrack);
            }
            List<BasicNameValuePair> params = new ArrayList<>();
            params.add(new BasicNameValuePair("header", header.toString()));
            String response = NetworkUtils.executePost(8192, REGISTER_URL, params);
            JSONObject json = new JSONObject(response);
            JSONObject data = json.optJSONObject("data");
            // A reply that is not "success", has no data or has an empty device_id leaves the
            // stored ids unchanged.
            if (!"success".equals(json.optString("message")) || data == null
                    || StringUtils.isEmpty(data.optString("device_id"))) {
                Logger.w("AppLog", "register failed: " + response);
                return;
            }
            JSONObject config = data.optJSONObject("config");
            sDeviceId = data.optString("device_id");
            sInstallId = data.optString("install_id");
            // When the reply has no config, the old config is kept and saved again below.
            if (config != null) {
                sConfig = config;
                sReporter.updateConfig(config, true);
            }
            SharedPreferences.Editor editor = sContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
            editor.putString("device_id", sDeviceId);
            editor.putString("install_id", sInstallId);
            editor.putString("config", sConfig.toString());
            // Recording the version code that registered makes checkActivate skip registration
            // until the version changes.
            editor.putInt("registered_version_code", versionCode());
            SharedPrefsEditorCompat.apply(editor);
            ConfigListener listener = sConfigListener;
            // The listener is told only after the ids and the config have been written.
            if (listener != null) {
                listener.onDeviceRegistered();
            }
        } catch (Throwable t) {
            // Network and JSON failures end up here; nothing is stored, and tick will try again.
            Logger.w("AppLog", "register exception: " + t);
        }
    }

    /** POST {@link #UPLOAD_URL} with the oldest stored logs; they are deleted once the server took them. */
    static void upload() {
        try {
            LogDatabase db = LogDatabase.getInstance(sContext);
            // At most UPLOAD_BATCH rows are read per call, so a large backlog takes several ticks
            // to send.
            List<LogDatabase.Row> rows = db.queryLogs(UPLOAD_BATCH);
            if (rows.isEmpty()) {
                return;
            }
            JSONArray events = new JSONArray();
            JSONArray logData = new JSONArray();
            // maxId is the highest id among all rows read, including any skipped below.
            long maxId = 0;
            for (LogDatabase.Row row : rows) {
                maxId = Math.max(maxId, row.id);
                JSONObject value;
                try {
                    value = new JSONObject(row.value);
                } catch (Exception e) {
                    // A row whose value does not parse is left out of the body, but it is still
                    // covered by maxId and goes with the batch.
                    continue;
                }
                // Event rows go into "event" as they are; any other type goes into "log_data"
                // tagged with log_type.
                if (LogDatabase.EVENT.equals(row.type)) {
                    events.put(value);
                } else {
                    value.put("log_type", row.type);
                    logData.put(value);
                }
            }
            JSONObject body = new JSONObject();
            // The header is built at send time, so it carries the current ids and user id, not
            // those from when the log was written.
            body.put("header", header());
            body.put("event", events);
            body.put("log_data", logData);
            List<BasicNameValuePair> params = new ArrayList<>();
            params.add(new BasicNameValuePair("log", body.toString()));
            String response = NetworkUtils.executePost(8192, UPLOAD_URL, params);
            // When the reply is not "success", or an exception is thrown, the rows stay stored and
            // are sent again on the next tick.
            if ("success".equals(new JSONObject(response).optString("message"))) {
                db.deleteLogs(maxId);
            }
        } catch (Throwable t) {
            Logger.w("AppLog", "upload exception: " + t);
        }
    }
}
