/*
 * Picker callback that forwards every chooser event string to analytics. It reads isVideoMode at
 * the moment of each event, so a mode switch changes the label of later events.
 */
package com.ss.android.essay.base.publish.ui;

import com.ss.android.common.applog.AppLog2;
import com.ss.android.essay.lib.media.chooser.MediaChooser;

/** Logs what the user does in the picker, under "Pick_video" while a video is picked, else "Pick_image". */
class MediaChooserListenerImpl implements MediaChooser.MediaChooserListener {
    private final UgcPublishEssayActivity activity;

    MediaChooserListenerImpl(UgcPublishEssayActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onChooserEvent(String event) {
        AppLog2.onEvent(activity, activity.isVideoMode ? "Pick_video" : "Pick_image", event);
    }
}
