/*
 * A dialog button handler that dismisses the dialog. Only if an expired platform is still set, it
 * then stamps that platform's reminder time, saves the session settings and starts
 * AuthorizeActivity for the platform from the given context.
 */
package com.ss.android.sdk.app;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.ss.android.sdk.activity.AuthorizeActivity;

/**
 * "Renew" on the dialog telling that a platform binding expired: opens that platform's sign-in. The
 * reminder counts as given.
 */
class ExpiredPlatformConfirmListener implements DialogInterface.OnClickListener {
    private final SessionManager sessionManager;
    private final Context context;

    ExpiredPlatformConfirmListener(SessionManager sessionManager, Context context) {
        this.sessionManager = sessionManager;
        this.context = context;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        if (sessionManager.expiredPlatform == null) {
            return;
        }
        // The time is stamped and saved before the sign-in opens, so the reminder counts as given
        // even if the user abandons the sign-in.
        sessionManager.expiredPlatform.expireNotifyTime = System.currentTimeMillis();
        sessionManager.saveSettings(sessionManager.appContext);
        Intent intent = new Intent(context, AuthorizeActivity.class);
        intent.putExtra("platform", sessionManager.expiredPlatform.name);
        context.startActivity(intent);
    }
}
