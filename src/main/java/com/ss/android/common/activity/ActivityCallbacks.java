/*
 * Groups the callback interfaces that screens use to report resume, pause and activity results to
 * the app object.
 */
package com.ss.android.common.activity;

import android.app.Activity;
import android.content.Intent;

/** Callbacks the app object receives from its screens. */
public class ActivityCallbacks {

    /** A screen came to the front or left it. */
    public interface AppStateCallback {
        /**
         * Resume and pause come in pairs for each screen, so the receiver can tell which screen is
         * in front.
         */
        void onActivityResumed(Activity activity);

        void onActivityPaused(Activity activity);
    }

    /** A screen got a result; true when the result was handled. */
    public interface ResultCallback {
        /**
         * Returning false lets other receivers, or the screen itself, handle the result.
         */
        boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);
    }

    /** Marks receivers of screen events. */
    public interface EventCallback {
    }
}
