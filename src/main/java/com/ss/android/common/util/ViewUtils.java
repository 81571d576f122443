/*
 * Sets a view's background drawable and skips a null view.
 */
package com.ss.android.common.util;

import android.graphics.drawable.Drawable;
import android.view.View;

/** View helpers. */
public class ViewUtils {

    public static void setBackground(View view, Drawable background) {
        if (view != null) {
            // A null drawable clears the background.
            view.setBackground(background);
        }
    }
}
