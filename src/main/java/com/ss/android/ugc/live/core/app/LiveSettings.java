/*
 * Singleton that reads the digg interval from the live_settings preferences through AppManager's
 * context on every call.
 */
package com.ss.android.ugc.live.core.app;

import android.content.Context;

/** The live part's settings, kept in preferences: how long taps are gathered into one digg request. */
public class LiveSettings {
    private static final LiveSettings INSTANCE = new LiveSettings();
    private static final int DEFAULT_DIGG_INTERVAL = 2;

    public static LiveSettings getInstance() {
        return INSTANCE;
    }

    /** Seconds between digg requests. */
    public int getDiggInterval() {
        Context context = AppManager.getInstance().getContextHolder().getContext();
        // Falls back to 2 seconds when digg_interval was never written.
        return context.getSharedPreferences("live_settings", Context.MODE_PRIVATE)
                .getInt("digg_interval", DEFAULT_DIGG_INTERVAL);
    }
}
