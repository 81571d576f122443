/*
 * A dialog button handler that dismisses the dialog and then starts AuthorizeActivity from the
 * given activity, passing the platform name as the "platform" extra. The session manager argument
 * is not kept.
 */
package com.ss.android.sdk.app;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.ss.android.sdk.activity.AuthorizeActivity;

/**
 * "Log in" on the dialog asking to sign in with a platform: opens that platform's sign-in.
 */
class AuthDialogLoginListener implements DialogInterface.OnClickListener {
    private final Activity activity;
    private final String platform;

    AuthDialogLoginListener(SessionManager sessionManager, Activity activity, String platform) {
        this.activity = activity;
        this.platform = platform;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        Intent intent = new Intent(activity, AuthorizeActivity.class);
        intent.putExtra("platform", platform);
        activity.startActivity(intent);
    }
}
