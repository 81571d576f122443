/*
 * Keeps one instance built on the application context; init creates it on the first call and
 * ignores every later call.
 */
package com.ss.android.essay.base.channel;

import android.content.Context;

/** The app's channels (the categories essays are posted in); set up once when the app starts. */
public class ChannelManager {
    private static ChannelManager instance;

    private final Context context;

    private ChannelManager(Context context) {
        this.context = context;
    }

    public static synchronized void init(Context context) {
        if (instance == null) {
            // The application context is kept instead of the caller's, so no activity is held
            // beyond its life.
            instance = new ChannelManager(context.getApplicationContext());
        }
    }
}
