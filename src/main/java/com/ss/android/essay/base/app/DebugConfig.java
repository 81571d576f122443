/*
 * Holds a process-wide flag written through setDebug.
 */
package com.ss.android.essay.base.app;

/** The app's debug switch, set from AppData.setDebugMode. */
public class DebugConfig {
    /**
     * Volatile, so a write is seen on every thread.
     */
    private static volatile boolean debug;

    public static void setDebug(boolean value) {
        debug = value;
    }
}
