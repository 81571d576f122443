/*
 * Passes the retry tap to ShareHotCommentActivity.generateImage and logs nothing, unlike the save
 * and share buttons.
 */
package com.ss.android.essay.base.feed.ui;

import android.view.View;

/** Retry makes the image again. */
class ShareHotCommentRetryListener implements View.OnClickListener {
    private final ShareHotCommentActivity activity;

    ShareHotCommentRetryListener(ShareHotCommentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.generateImage();
    }
}
