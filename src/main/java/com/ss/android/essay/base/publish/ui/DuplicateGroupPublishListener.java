/*
 * Dialog handler that sets the manager's ignoreDuplicate flag before calling submit, so the flag
 * is already set when the upload reads it; the flag stays set on the manager afterwards.
 */
package com.ss.android.essay.base.publish.ui;

import android.content.DialogInterface;

/** The same post is there already and the user publishes it again: sent without the duplicate check. */
class DuplicateGroupPublishListener implements DialogInterface.OnClickListener {
    private final UgcPublishEssayActivity activity;

    DuplicateGroupPublishListener(UgcPublishEssayActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.publishManager.setIgnoreDuplicate(true);
        activity.submit();
    }
}
