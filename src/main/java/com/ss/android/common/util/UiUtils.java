/*
 * Changes a view's background without losing its padding, and ignores a null view.
 */
package com.ss.android.common.util;

import android.view.View;

/** View helpers. */
public class UiUtils {

    /** Sets a background resource and keeps the view's padding, which a new background would reset. */
    public static void setBackgroundResource(View view, int resId) {
        if (view == null) {
            return;
        }
        // The padding is read before the change because setting a background can replace it with
        // the drawable's own padding.
        int left = view.getPaddingLeft();
        int top = view.getPaddingTop();
        int right = view.getPaddingRight();
        int bottom = view.getPaddingBottom();
        view.setBackgroundResource(resId);
        view.setPadding(left, top, right, bottom);
    }
}
