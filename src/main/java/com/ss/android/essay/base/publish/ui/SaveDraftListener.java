/*
 * Dialog handler that first rebuilds the draft from the current text, media, mode and cover time,
 * since saveDraft only stores the last built draft, then saves it and finishes.
 */
package com.ss.android.essay.base.publish.ui;

import android.content.DialogInterface;

/** "Save" on leaving: the post as written is kept for the next time the screen opens. */
class SaveDraftListener implements DialogInterface.OnClickListener {
    private final UgcPublishEssayActivity activity;

    SaveDraftListener(UgcPublishEssayActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.publishManager.buildDraft(activity.inputEditText.getText().toString(), activity.mediaList,
                activity.isVideoMode, activity.coverTime);
        activity.publishManager.saveDraft();
        activity.finish();
    }
}
