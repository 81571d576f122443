/*
 * Dialog button handler that cancels the activity's uploader before dismissing the dialog; it
 * reads the uploader field directly, so it has to stay in the activity's package.
 */
package com.ss.android.essay.base.publish.ui;

import android.content.DialogInterface;

/** Cancel while sending: the upload is dropped and the screen stays as it was. */
class CancelCommitListener implements DialogInterface.OnClickListener {
    private final UgcPublishEssayActivity activity;

    CancelCommitListener(UgcPublishEssayActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.uploader.cancel();
        dialog.dismiss();
    }
}
