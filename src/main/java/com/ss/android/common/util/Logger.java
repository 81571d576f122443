/*
 * Wraps android.util.Log. v and d lines are written only while debug() is true, whereas i, w and e
 * lines are always written.
 */
package com.ss.android.common.util;

import android.util.Log;

/** The app's log: Android's Log; verbose and debug lines only while the "Logger" tag is loggable at DEBUG. */
public class Logger {
    private static final String TAG = "Logger";

    public static boolean debug() {
        // Android's default level for a tag is INFO, so this stays false unless the "Logger" tag
        // has been set to DEBUG or VERBOSE.
        return Log.isLoggable(TAG, Log.DEBUG);
    }

    public static void v(String tag, String msg) {
        if (debug()) {
            // String.valueOf turns a null message into the text "null".
            Log.v(tag, String.valueOf(msg));
        }
    }

    public static void d(String tag, String msg) {
        if (debug()) {
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
