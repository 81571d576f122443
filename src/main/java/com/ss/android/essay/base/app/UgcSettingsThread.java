/*
 * Runs AppData.fetchUgcSettings with the given context on its own named thread; creating it does
 * nothing until the caller starts it.
 */
package com.ss.android.essay.base.app;

import android.content.Context;

/** Fetches the publish screen's hints (preset text, placeholder) off the calling thread. */
class UgcSettingsThread extends Thread {
    private final AppData appData;
    private final Context context;

    UgcSettingsThread(AppData appData, Context context) {
        super("UgcSettingsThread");
        this.appData = appData;
        this.context = context;
    }

    @Override
    public void run() {
        appData.fetchUgcSettings(context);
    }
}
