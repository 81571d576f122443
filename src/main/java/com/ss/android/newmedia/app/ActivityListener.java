/*
 * Forwards onResume and onPause to AppLog2 with the screen it was made for, so the log's resume
 * and pause come in pairs for that one screen.
 */
package com.ss.android.newmedia.app;

import android.app.Activity;

import com.ss.android.common.applog.AppLog2;

/**
 * Follows one screen's resume and pause (as the screen tells it) and logs the time spent on it as a
 * page event, for screens the app data does not track itself.
 */
public class ActivityListener {
    private final Activity activity;

    public ActivityListener(Activity activity) {
        this.activity = activity;
    }

    public void onResume() {
        AppLog2.onResume(activity);
    }

    public void onPause() {
        AppLog2.onPause(activity);
    }
}
