/*
 * Click handler that holds the activity it was built with and only forwards to its pickImage.
 */
package com.ss.android.essay.base.publish.ui;

import android.view.View;

/** "Take picture": picks pictures for the post. */
class ClickListener implements View.OnClickListener {
    private final UgcPublishEssayActivity activity;

    ClickListener(UgcPublishEssayActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.pickImage();
    }
}
