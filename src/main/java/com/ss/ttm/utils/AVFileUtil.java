/*
 * Returns the absolute path of the context's files directory. A null context or a null directory
 * gives null instead of throwing.
 */
package com.ss.ttm.utils;

import android.content.Context;

/** Where the player keeps its files. */
public class AVFileUtil {
    /** The app's files directory, null without a context. */
    public static String getAppPath(Context context) {
        if (context == null || context.getFilesDir() == null) {
            return null;
        }
        return context.getFilesDir().getAbsolutePath();
    }
}
