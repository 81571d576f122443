/*
 * Click handler forwarding to the activity's pickVideo, the video counterpart of the picture
 * button's pickImage.
 */
package com.ss.android.essay.base.publish.ui;

import android.view.View;

/** "Take video": picks a video for the post. */
class TakeVideoListener implements View.OnClickListener {
    private final UgcPublishEssayActivity activity;

    TakeVideoListener(UgcPublishEssayActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.pickVideo();
    }
}
