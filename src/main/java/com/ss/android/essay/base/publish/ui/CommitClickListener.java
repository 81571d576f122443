/*
 * Click handler forwarding to the activity's submit, the same call the retry and duplicate dialogs
 * make.
 */
package com.ss.android.essay.base.publish.ui;

import android.view.View;

/** The title's "commit": sends the post. */
class CommitClickListener implements View.OnClickListener {
    private final UgcPublishEssayActivity activity;

    CommitClickListener(UgcPublishEssayActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.submit();
    }
}
