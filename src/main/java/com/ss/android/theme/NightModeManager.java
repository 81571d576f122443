/*
 * One shared instance maps NightModeHelper's flag onto AppCompatDelegate's default night mode.
 * Nothing here watches the flag, so refresh has to be called after it changes.
 */
package com.ss.android.theme;

import android.support.v7.app.AppCompatDelegate;

/** Keeps the support library's night resources in step with the app's night mode switch. */
public class NightModeManager {

    private static final NightModeManager sInstance = new NightModeManager();

    public static NightModeManager getInstance() {
        return sInstance;
    }

    /** Applies the current switch; screens created from now on resolve their -night resources by it. */
    public void refresh() {
        // Only YES or NO is ever set, never a follow-system or automatic mode, so the app's switch
        // alone decides.
        int mode = NightModeHelper.isNightMode()
                ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO;
        if (AppCompatDelegate.getDefaultNightMode() != mode) {
            AppCompatDelegate.setDefaultNightMode(mode);
        }
    }
}
