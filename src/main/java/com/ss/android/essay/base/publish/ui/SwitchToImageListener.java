/*
 * Dialog handler that sets picture mode, then empties the activity's media list and the shared
 * MediaSelectionManager selection and redraws the grid. Only after that does it open the picker,
 * which then sees picture mode with nothing selected.
 */
package com.ss.android.essay.base.publish.ui;

import android.content.DialogInterface;

import com.ss.android.essay.lib.media.chooser.MediaSelectionManager;

/** Switching to pictures drops the video and opens the picture picker. */
class SwitchToImageListener implements DialogInterface.OnClickListener {
    private final UgcPublishEssayActivity activity;

    SwitchToImageListener(UgcPublishEssayActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.isVideoMode = false;
        activity.mediaList.clear();
        MediaSelectionManager.getInstance().clear();
        activity.refreshMedia();
        activity.launchPicker();
    }
}
