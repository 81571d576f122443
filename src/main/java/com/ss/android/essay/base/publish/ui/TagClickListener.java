/*
 * Click handler that forwards to the activity's chooseChannel and holds no state of its own.
 */
package com.ss.android.essay.base.publish.ui;

import android.view.View;

/** The channel tag: opens the channel list. */
class TagClickListener implements View.OnClickListener {
    private final UgcPublishEssayActivity activity;

    TagClickListener(UgcPublishEssayActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.chooseChannel();
    }
}
