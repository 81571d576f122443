/*
 * Holds the app data and, when run, hands the activity in front to its two pre-download checks in
 * turn.
 */
package com.ss.android.newmedia;

import android.app.Activity;

/**
 * Posted once the settings are ready: starts a pre-download of a new version and shows the update dialog on
 * the activity in front, at once when the update is ready and otherwise as a hint with its back-off.
 */
class UpdateCheckTask implements Runnable {
    private final BaseAppData appData;

    UpdateCheckTask(BaseAppData appData) {
        this.appData = appData;
    }

    @Override
    public void run() {
        Activity activity = appData.getActivity();
        // No activity, or one that is closing, means no dialog is shown and nothing starts.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        appData.checkPreDownload(activity);
        appData.checkPreDownloadAndHint(activity);
    }
}
