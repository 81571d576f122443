/*
 * Dialog handler that calls submit again, sending whatever content and manager settings the
 * activity holds at that moment.
 */
package com.ss.android.essay.base.publish.ui;

import android.content.DialogInterface;

/** The post could not be sent: try again. */
class RetryListener implements DialogInterface.OnClickListener {
    private final UgcPublishEssayActivity activity;

    RetryListener(UgcPublishEssayActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.submit();
    }
}
