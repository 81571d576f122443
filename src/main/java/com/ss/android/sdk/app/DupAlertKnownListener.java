/*
 * A dialog button handler that only dismisses the dialog; the activity passed to its constructor
 * is not kept.
 */
package com.ss.android.sdk.app;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * "Got it" on the alert that the account is bound to another user: closes the alert.
 */
class DupAlertKnownListener implements DialogInterface.OnClickListener {

    DupAlertKnownListener(Activity activity) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
