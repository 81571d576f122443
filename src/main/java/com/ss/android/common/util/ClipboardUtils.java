/*
 * Puts labelled plain text on the system clipboard and does nothing when the context or the
 * clipboard service is absent.
 */
package com.ss.android.common.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

/** Clipboard access. */
public class ClipboardUtils {

    public static void copyText(Context context, String label, String text) {
        if (context == null) {
            return;
        }
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm != null) {
            cm.setPrimaryClip(ClipData.newPlainText(label, text));
        }
    }
}
