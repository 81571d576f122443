/*
 * Tracks foreground state in two ways. The static onResume stores the resumed activity's class
 * name and time in volatile statics, which any thread can read. The singleton's start records the
 * run's start time once. Only the first start call counts; later calls, even with a different
 * byActivity, change nothing.
 */
package com.ss.android.common.monitor;

import android.app.Activity;
import android.content.Context;

import com.ss.android.common.util.Logger;

/** Remembers which screen is in front and since when, for the app's diagnostics log. */
public class ActivityTracker {

    private static ActivityTracker sInstance;
    private static volatile String sCurrentActivity;
    private static volatile long sResumeTime;

    private long startTime;
    private boolean startedByActivity;

    public static synchronized ActivityTracker getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ActivityTracker();
        }
        return sInstance;
    }

    /**
     * Static, so any activity can report itself without the singleton; a null activity is ignored.
     */
    public static void onResume(Activity activity) {
        if (activity == null) {
            return;
        }
        sCurrentActivity = activity.getClass().getName();
        sResumeTime = System.currentTimeMillis();
        Logger.d("ActivityTracker", "front: " + sCurrentActivity);
    }

    /** Marks the start of the app's run; {@code byActivity} when a screen, not a service, started it. */
    public synchronized void start(boolean byActivity) {
        if (startTime == 0) {
            startTime = System.currentTimeMillis();
            startedByActivity = byActivity;
            Logger.d("ActivityTracker", "started" + (byActivity ? " by an activity" : ""));
        }
    }
}
