/*
 * Dismisses CommentActivity's hint dialog, but only if the dialog still exists and is showing.
 */
package com.ss.android.sdk.activity;

import android.app.Dialog;

/**
 * Closes the comment screen's hint dialog when it is still shown.
 */
class HintDismissTask implements Runnable {
    private final CommentActivity activity;

    HintDismissTask(CommentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // The field holds a reference whose get() may return null, so both the field and the
        // dialog are checked.
        Dialog dialog = activity.hintDialog != null ? activity.hintDialog.get() : null;
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
