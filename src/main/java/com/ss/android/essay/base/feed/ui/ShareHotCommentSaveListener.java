/*
 * Handles the save button: it logs the tap under the share_godcomment event, then asks the
 * activity to save.
 */
package com.ss.android.essay.base.feed.ui;

import android.view.View;

/** Save puts the image into the device's pictures. */
class ShareHotCommentSaveListener implements View.OnClickListener {
    private final ShareHotCommentActivity activity;

    ShareHotCommentSaveListener(ShareHotCommentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // The event is logged before saving, so the tap is counted even when the save fails.
        activity.logEvent("share_godcomment", "save");
        activity.saveImage();
    }
}
