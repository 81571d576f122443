/*
 * Runs the in-app update from one singleton built on the application context from NetworkUtils.
 * The first non-null setUpdateListener starts a background GET. Its JSON data fills the volatile
 * update fields and then posts onSettingsPrepared to the main thread. hasUpdate compares the
 * received update_version_code with the installed one. startPreDownload can then fetch the APK
 * into a cache directory on its own thread, and showUpdateDialog offers to install it, falling
 * back to opening the download URL.
 */
package com.ss.android.common.update;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.ss.android.common.util.Logger;
import com.ss.android.common.util.NetworkUtils;
import com.ss.android.common.util.StringUtils;

import org.json.JSONObject;

import java.io.File;

/**
 * The app update: once per run, when the app object registers as listener, it asks
 * {@link #CHECK_URL} for the newest version in the background and tells the listener; the app can
 * then download that APK ahead of time on Wi-Fi and offer the update in a dialog.
 */
public class UpdateManager {

    /** Told (on the main thread) when the update check got its answer; see setUpdateListener. */
    public interface UpdateListener {
        void onSettingsPrepared();
    }

    static final String CHECK_URL = "http://api.example/check_version/";
    /** How long after the check's answer the app offers the update. */
    private static final int CHECK_DELAY_SECONDS = 10;

    private static UpdateManager sInstance;

    private final Context context;
    /**
     * The check thread writes these fields and the main thread reads them, hence volatile. They
     * keep their defaults (0, null, false, -1) until a check succeeds.
     */
    private volatile int updateVersionCode;
    private volatile String downloadUrl;
    private volatile String title;
    private volatile String whatsNew;
    private volatile boolean preDownload;
    private volatile int preDownloadDelayDays;
    private volatile long preDownloadDelaySeconds = -1L;
    private volatile Thread downloadingTask;
    private volatile UpdateListener updateListener;

    private UpdateManager(Context context) {
        this.context = context;
    }

    public static synchronized UpdateManager getInstance() {
        if (sInstance == null) {
            sInstance = new UpdateManager(NetworkUtils.getAppContext());
        }
        return sInstance;
    }

    /** The Application registers the app object here; this starts the run's update check. */
    public synchronized void setUpdateListener(UpdateListener listener) {
        // A check starts only when the listener goes from none to set. Replacing it later, or
        // passing the same one again, does not recheck; setting null and then a listener again
        // does.
        boolean first = updateListener == null;
        updateListener = listener;
        if (first && listener != null) {
            startCheck();
        }
    }

    /**
     * Any failure looking up the own package yields 0, which makes hasUpdate true for any positive
     * update code.
     */
    private int currentVersionCode() {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionCode;
        } catch (Exception e) {
            return 0;
        }
    }

    /** GET {@link #CHECK_URL}?version_code=N; the answer's data describes the newest version. */
    private void startCheck() {
        // Without a network the check is skipped and runs again only when the listener next goes
        // from null to set.
        if (context == null || !NetworkUtils.isNetworkAvailable(context)) {
            return;
        }
        new Thread("UpdateCheck") {
            @Override
            public void run() {
                try {
                    String response = NetworkUtils.executeGet(8192,
                            CHECK_URL + "?version_code=" + currentVersionCode());
                    JSONObject json = new JSONObject(response);
                    JSONObject data = json.optJSONObject("data");
                    // A reply whose message is not success, or that has no data object, leaves
                    // every field unchanged and the listener uncalled.
                    if (!"success".equals(json.optString("message")) || data == null) {
                        return;
                    }
                    // A missing key falls back to the given default. For example, data
                    // {"update_version_code":120,"pre_download":1} sets preDownload true, delay
                    // days to 0 and delay seconds to -1, and leaves downloadUrl null.
                    downloadUrl = data.optString("download_url", null);
                    title = data.optString("title", null);
                    whatsNew = data.optString("whats_new", null);
                    preDownload = data.optInt("pre_download", 0) > 0;
                    preDownloadDelayDays = data.optInt("pre_download_delay_days", 0);
                    preDownloadDelaySeconds = data.optLong("pre_download_delay_second", -1L);
                    updateVersionCode = data.optInt("update_version_code", 0);
                    // The listener is read after parsing, so the one current at that moment is
                    // told; the Handler moves the call onto the main looper.
                    final UpdateListener listener = updateListener;
                    if (listener != null) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onSettingsPrepared();
                            }
                        });
                    }
                } catch (Throwable t) {
                    Logger.w("UpdateManager", "check failed: " + t);
                }
            }
        }.start();
    }

    public int getCheckDelaySeconds() {
        return CHECK_DELAY_SECONDS;
    }

    public boolean hasUpdate() {
        // With 118 installed and 120 received this gives true. Before any check updateVersionCode
        // is 0, so the answer is false.
        return context != null && updateVersionCode > currentVersionCode();
    }

    public int getUpdateVersionCode() {
        return updateVersionCode;
    }

    public boolean isPreDownload() {
        return preDownload;
    }

    public int getPreDownloadDelayDays() {
        return preDownloadDelayDays;
    }

    /** -1 when the server gave the delay in days only. */
    public long getPreDownloadDelaySeconds() {
        return preDownloadDelaySeconds;
    }

    public Thread getDownloadingTask() {
        return downloadingTask;
    }

    private File apkFile() {
        // Uses the external cache directory when available, else the internal one. The name embeds
        // the version, for example update_120.apk, so a file left from another version is never
        // taken as ready.
        return new File(context.getExternalCacheDir() != null ? context.getExternalCacheDir() : context.getCacheDir(),
                "update_" + updateVersionCode + ".apk");
    }

    /** The APK of the update is downloaded completely. */
    public boolean isUpdateReady() {
        return hasUpdate() && apkFile().isFile();
    }

    public synchronized void startPreDownload() {
        final String url = downloadUrl;
        // A non-null downloadingTask means a download is running, so further calls do nothing
        // until the thread clears it.
        if (downloadingTask != null || !hasUpdate() || StringUtils.isEmpty(url)) {
            return;
        }
        final File target = apkFile();
        downloadingTask = new Thread("UpdatePreDownload") {
            @Override
            public void run() {
                try {
                    NetworkUtils.download(-1, url, target.getParent(), target.getName(), null);
                } catch (Throwable t) {
                    Logger.w("UpdateManager", "pre download failed: " + t);
                } finally {
                    // Cleared in every outcome, so a later call can retry after a failure.
                    downloadingTask = null;
                }
            }
        };
        downloadingTask.start();
    }

    /** Offers the update: installs the downloaded APK, or opens the download address. */
    public void showUpdateDialog(final Context context, boolean cancelable) {
        // Nothing is shown without an update, so callers need no check of their own. The title
        // falls back to the version code number.
        if (context == null || !hasUpdate()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(StringUtils.isEmpty(title) ? String.valueOf(updateVersionCode) : title);
        if (!StringUtils.isEmpty(whatsNew)) {
            builder.setMessage(whatsNew);
        }
        builder.setCancelable(cancelable);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                openUpdate(context);
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.show();
    }

    /**
     * Tries the downloaded APK first, with the package-archive MIME type. If there is no file or
     * the install screen cannot start, the same intent is reused with the download URL and no
     * type. FLAG_ACTIVITY_NEW_TASK lets this start from a context that is not an activity.
     */
    private void openUpdate(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (isUpdateReady()) {
            intent.setDataAndType(Uri.fromFile(apkFile()), "application/vnd.android.package-archive");
            try {
                context.startActivity(intent);
                return;
            } catch (Exception e) {
                Logger.w("UpdateManager", "install failed: " + e);
            }
        }
        if (!StringUtils.isEmpty(downloadUrl)) {
            intent.setDataAndType(Uri.parse(downloadUrl), null);
            try {
                context.startActivity(intent);
            } catch (Exception e) {
                Logger.w("UpdateManager", "no app opens " + downloadUrl);
            }
        }
    }
}
