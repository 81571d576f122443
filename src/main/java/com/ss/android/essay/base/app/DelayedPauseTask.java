/*
 * Rechecks whether the app is in the foreground and stores the result in AppData.active.
 */
package com.ss.android.essay.base.app;

import android.content.Context;

import com.ss.android.newmedia.MediaAppUtil;

/**
 * Runs a second after an activity pauses: by then another screen of the app has resumed or the app has
 * gone to the background, and AppData.active records which.
 */
class DelayedPauseTask implements Runnable {
    private final AppData appData;

    DelayedPauseTask(AppData appData) {
        this.appData = appData;
    }

    @Override
    public void run() {
        Context context = appData.context;
        // Checks the app's own package name, taken from the stored context.
        appData.active = MediaAppUtil.isAppForeground(context, context.getPackageName(), appData);
    }
}
