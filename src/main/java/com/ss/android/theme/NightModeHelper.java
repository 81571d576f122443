/*
 * Holds the night switch as a process-wide flag and picks a device-default dark or light dialog
 * theme. Setting the flag only changes what later calls return. NightModeManager.refresh must be
 * called to carry it into the support library.
 */
package com.ss.android.theme;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;

import com.ss.android.common.dialog.AlertDialogBuilder;

/** The app-wide night mode switch (persisted by the app settings) and night-aware dialogs. */
public class NightModeHelper {

    /**
     * volatile, so a write from one thread is visible to reads on others.
     */
    private static volatile boolean sNightMode;

    public static boolean isNightMode() {
        return sNightMode;
    }

    public static void setNightMode(boolean nightMode) {
        sNightMode = nightMode;
    }

    /** A progress dialog in the dark theme when night is true, else the light one. */
    @SuppressWarnings("deprecation")
    public static ProgressDialog createProgressDialog(Context context, boolean night) {
        // Takes the theme from the night argument rather than the flag, so a caller can force
        // either theme.
        return new ProgressDialog(context, night
                ? AlertDialog.THEME_DEVICE_DEFAULT_DARK : AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
    }

    /** A dialog builder in the dark theme while night mode is on, else the light one. */
    @SuppressWarnings("deprecation")
    public static AlertDialogBuilder.Builder getThemedDialogBuilder(Context context) {
        return new AlertDialogBuilder.Builder(context, sNightMode
                ? AlertDialog.THEME_DEVICE_DEFAULT_DARK : AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
    }
}
