/*
 * Maps a numeric orientation code to the activity's requested orientation, and does nothing when
 * the activity is null.
 */
package com.ss.android.common.util;

import android.app.Activity;
import android.content.pm.ActivityInfo;

/** Applies the server's screen orientation setting: 0 sensor, 1 portrait, 2 landscape. */
public class OrientationUtils {

    public static void setOrientation(Activity activity, int orientation) {
        if (activity == null) {
            return;
        }
        // Any code other than 0, 1 or 2 falls to the default branch and leaves the activity's
        // current requested orientation as it was.
        switch (orientation) {
            case 0:
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                break;
            case 1:
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            case 2:
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            default:
                break;
        }
    }
}
