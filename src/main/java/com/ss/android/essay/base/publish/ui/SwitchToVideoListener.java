/*
 * The mode is set to video before the lists are cleared and the picker is launched, so
 * refreshMedia and launchPicker both act on video mode with nothing selected.
 */
package com.ss.android.essay.base.publish.ui;

import android.content.DialogInterface;

import com.ss.android.essay.lib.media.chooser.MediaSelectionManager;

/** Switching to a video drops the pictures and opens the video picker. */
class SwitchToVideoListener implements DialogInterface.OnClickListener {
    private final UgcPublishEssayActivity activity;

    SwitchToVideoListener(UgcPublishEssayActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.isVideoMode = true;
        activity.mediaList.clear();
        MediaSelectionManager.getInstance().clear();
        activity.refreshMedia();
        activity.launchPicker();
    }
}
