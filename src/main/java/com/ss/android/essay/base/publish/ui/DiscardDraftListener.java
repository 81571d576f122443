/*
 * Dialog handler that removes the stored draft under the manager's current key before finishing,
 * so a later visit with the same category and activity starts empty.
 */
package com.ss.android.essay.base.publish.ui;

import android.content.DialogInterface;

/** "Don't save" on leaving: the kept draft is cleared and the screen closes. */
class DiscardDraftListener implements DialogInterface.OnClickListener {
    private final UgcPublishEssayActivity activity;

    DiscardDraftListener(UgcPublishEssayActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.publishManager.clearDraft();
        activity.finish();
    }
}
