/*
 * A dialog button handler that only dismisses the dialog; it keeps none of the session manager,
 * activity or platform it is built with.
 */
package com.ss.android.sdk.app;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * "Cancel" on the dialog asking to sign in with a platform: closes it.
 */
class AuthDialogCancelListener implements DialogInterface.OnClickListener {

    AuthDialogCancelListener(SessionManager sessionManager, Activity activity, String platform) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
