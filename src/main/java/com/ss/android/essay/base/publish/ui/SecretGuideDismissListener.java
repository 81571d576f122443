/*
 * Popup dismiss callback holding the window and the layout params captured when the guide was
 * shown. On dismiss it sets alpha back to full and applies the params again, which undoes the
 * dimming.
 */
package com.ss.android.essay.base.publish.ui;

import android.view.Window;
import android.view.WindowManager;
import android.widget.PopupWindow;

/** The anonymous guide closed: the screen is no longer dimmed. */
class SecretGuideDismissListener implements PopupWindow.OnDismissListener {
    private final UgcPublishEssayActivity activity;
    private final WindowManager.LayoutParams params;
    private final Window window;

    SecretGuideDismissListener(UgcPublishEssayActivity activity, WindowManager.LayoutParams params, Window window) {
        this.activity = activity;
        this.params = params;
        this.window = window;
    }

    @Override
    public void onDismiss() {
        params.alpha = 1f;
        window.setAttributes(params);
    }
}
