/*
 * Follows activity resume and pause so that it holds the activity in front, if any, through a weak
 * reference.
 */
package com.ss.android.newmedia;

import android.app.Activity;
import android.content.Context;

import java.lang.ref.WeakReference;

/** Keeps the activity in front, the one a share is started from and returns to. */
public class ShareManager {
    private WeakReference<Activity> activityRef;

    public ShareManager(Context context, BaseAppData appData) {
    }

    public void onActivityResumed(Activity activity) {
        // The weak reference lets a closed activity be collected even though the manager still
        // refers to it.
        activityRef = new WeakReference<>(activity);
    }

    public void onActivityPaused(Activity activity) {
        // Only the activity it holds is cleared, so a late pause from an older screen does not
        // forget the newer one that has resumed.
        if (activityRef != null && activityRef.get() == activity) {
            activityRef = null;
        }
    }

    /** Forgets the activity, when the app goes to the background. */
    public void clear() {
        activityRef = null;
    }
}
