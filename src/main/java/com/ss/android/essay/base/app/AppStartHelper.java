/*
 * Returns the package's launcher intent, flagged to start a new task and to clear the activities
 * above its target.
 */
package com.ss.android.essay.base.app;

import android.content.Context;
import android.content.Intent;

/** Builds the intent that opens the app's main screen. */
public class AppStartHelper {
    private static final AppStartHelper INSTANCE = new AppStartHelper();

    public static AppStartHelper getInstance() {
        return INSTANCE;
    }

    /** The launcher screen on top of a cleared task, so a restart applies a new theme; null if there is none. */
    public Intent getMainIntent() {
        // Relies on AppData holding a context before this call.
        Context context = AppData.getInstance().context;
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        return intent;
    }
}
