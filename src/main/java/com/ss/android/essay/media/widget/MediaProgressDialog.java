/*
 * Shows a Dialog with a given theme and content layout whose window size and cancelability can be
 * set after it is built.
 */
package com.ss.android.essay.media.widget;

import android.app.Activity;
import android.app.Dialog;
import android.view.WindowManager;

/** A small dialog with a turning progress ring (its layout), shown while music is decoded. */
public class MediaProgressDialog extends Dialog {
    /**
     * A bit flag for setStyle; other bits are ignored.
     */
    public static final int STYLE_NO_TOUCH = 8;

    public MediaProgressDialog(Activity activity, int theme, int layout, Object tag) {
        super(activity, theme);
        setContentView(layout);
    }

    public void setSize(int width, int height) {
        // Changes the window's attributes in place, which works here because Dialog creates its
        // window at construction.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = width;
        params.height = height;
        getWindow().setAttributes(params);
    }

    /** Style bits; STYLE_NO_TOUCH keeps the dialog from being cancelled by touch or back. */
    public void setStyle(int style) {
        // For example, style 9 has bit 8 set, so the dialog is locked.
        boolean locked = (style & STYLE_NO_TOUCH) != 0;
        setCancelable(!locked);
        setCanceledOnTouchOutside(!locked);
    }
}
