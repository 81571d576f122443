/*
 * Handles the share button: it records a share_godcomment event, then opens the activity's share
 * dialog.
 */
package com.ss.android.essay.base.feed.ui;

import android.view.View;

/** Share opens the share panel for the image. */
class ShareHotCommentShareListener implements View.OnClickListener {
    private final ShareHotCommentActivity activity;

    ShareHotCommentShareListener(ShareHotCommentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // The event is sent first, so it is counted whether or not the dialog opens.
        activity.logEvent("share_godcomment", "share");
        activity.showShareDialog();
    }
}
