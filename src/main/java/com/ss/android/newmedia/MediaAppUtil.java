/*
 * Two static helpers for background code. isAppForeground asks the app data first and asks the
 * system only when no app data is given; handleException logs a caught throwable, with its stack
 * trace only in debug builds.
 */
package com.ss.android.newmedia;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

import com.ss.android.common.util.Logger;

import java.util.List;

/** App-state helpers. */
public final class MediaAppUtil {
    private static final String TAG = "MediaAppUtil";

    private MediaAppUtil() {
    }

    /**
     * Whether the app is in front: one of its activities is resumed (as the app data tracks it), or, without
     * app data, the system ranks the app's process as a foreground one.
     */
    public static boolean isAppForeground(Context context, String packageName, BaseAppData appData) {
        // When app data is given it alone decides, and the process list is never read.
        if (appData != null) {
            return appData.getActivity() != null;
        }
        if (context == null || packageName == null) {
            return false;
        }
        try {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> processes =
                    manager == null ? null : manager.getRunningAppProcesses();
            if (processes == null) {
                return false;
            }
            // Only the process whose name equals the package name counts, and the first match
            // decides.
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (packageName.equals(process.processName)) {
                    return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                }
            }
        } catch (Exception e) {
            // Any failure while asking the system is logged and counts as not in front.
            Logger.w(TAG, "isAppForeground exception: " + e);
        }
        return false;
    }

    /** Logs an exception that a background job caught. */
    public static void handleException(Context context, Throwable throwable) {
        // A null throwable logs nothing.
        if (throwable == null) {
            return;
        }
        Logger.w(TAG, "caught exception: " + throwable);
        // The full stack trace is built and logged only in debug, so release builds write a single
        // line.
        if (Logger.debug()) {
            Logger.d(TAG, Log.getStackTraceString(throwable));
        }
    }
}
