/*
 * Holds a splash screen that shows nothing. showIfNeeded starts whatever activity class it is
 * given, and this activity finishes in its own onCreate.
 */
package com.ss.android.sdk.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The splash ad shown when the app is opened from a notification. Ads are not served to this build,
 * so the screen closes at once.
 */
public class SplashAdActivity extends Activity {

    /**
     * Opens the given splash screen when show is true.
     */
    public static void showIfNeeded(Activity activity, Class<?> splashActivity, boolean show) {
        // Nothing starts when show is false or when either argument is null.
        if (show && activity != null && splashActivity != null) {
            activity.startActivity(new Intent(activity, splashActivity));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
