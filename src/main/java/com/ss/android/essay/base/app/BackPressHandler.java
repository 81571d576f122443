/*
 * Tracks the time of the last back press. init prepares the hint toast, and without it no hint
 * shows; destroy cancels the toast.
 */
package com.ss.android.essay.base.app;

import android.app.Activity;
import android.os.SystemClock;
import android.widget.Toast;

import com.ss.android.essay.base.R;

/**
 * "Press back again to leave": the first back press shows a hint, a second one within two seconds
 * closes the screen.
 */
public class BackPressHandler {
    static final long EXIT_INTERVAL = 2000L;

    private final Activity activity;
    private Toast hint;
    private long lastPressTime;

    public BackPressHandler(Activity activity) {
        this.activity = activity;
    }

    public void init() {
        lastPressTime = 0;
        hint = Toast.makeText(activity, R.string.back_press_exit_hint, Toast.LENGTH_SHORT);
    }

    public void destroy() {
        if (hint != null) {
            hint.cancel();
            hint = null;
        }
    }

    public void handleBackPressed() {
        // Elapsed realtime is not affected by changes to the wall clock.
        long now = SystemClock.elapsedRealtime();
        // Example: a press at 10000 ms, then one at 11500 ms, closes the screen; a second press at
        // 12500 ms instead restarts the window and shows the hint. A lastPressTime of 0 means no
        // earlier press.
        if (lastPressTime > 0 && now - lastPressTime < EXIT_INTERVAL) {
            destroy();
            activity.finish();
            return;
        }
        lastPressTime = now;
        if (hint != null) {
            hint.show();
        }
    }
}
