/*
 * Commits an editor's changes with apply, which writes asynchronously; a null editor is ignored.
 */
package com.ss.android.common.util;

import android.content.SharedPreferences;

/** Writes preference edits without blocking the caller. */
public class SharedPrefsEditorCompat {

    public static void apply(SharedPreferences.Editor editor) {
        if (editor != null) {
            editor.apply();
        }
    }
}
