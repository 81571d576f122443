/*
 * Sends the app's simple events through AppLog2 and measures, once per process, how long the app
 * took to first reach the main screen.
 */
package com.ss.android.essay.base.app;

import android.os.Build;
import android.os.Process;
import android.os.SystemClock;

import com.ss.android.common.applog.AppLog2;

/** The app's own stats events. */
public class EssayStats {
    /**
     * Set by the first call and never reset, so at most one duration is reported per process.
     */
    private static boolean homeShown;

    /**
     * The time in ms from the start of the app's process to the first call (the main screen's first
     * resume); 0 on every later call.
     */
    public static synchronized long getHomeDuration() {
        if (homeShown) {
            return 0;
        }
        homeShown = true;
        // Process.getStartElapsedRealtime exists only from API 24; older devices still use up the
        // single call but get 0.
        if (Build.VERSION.SDK_INT < 24) {
            return 0;
        }
        return SystemClock.elapsedRealtime() - Process.getStartElapsedRealtime();
    }

    public static void onEvent(String tag, String label, long value) {
        AppLog2.onSimpleEvent(AppData.getInstance().context, tag, label, value, 0);
    }
}
