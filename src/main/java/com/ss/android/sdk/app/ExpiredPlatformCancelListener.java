/*
 * A dialog button handler that dismisses the dialog. If an expired platform is still set, it also
 * stamps that platform's reminder time with the current time and saves the session settings.
 */
package com.ss.android.sdk.app;

import android.content.DialogInterface;

/**
 * "Later" on the dialog telling that a platform binding expired: the reminder counts as given, so
 * it comes back only after the reminder period.
 */
class ExpiredPlatformCancelListener implements DialogInterface.OnClickListener {
    private final SessionManager sessionManager;

    ExpiredPlatformCancelListener(SessionManager sessionManager) {
        this.sessionManager = sessionManager;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        // The platform may have been cleared in the meantime; in that case nothing is stamped or
        // saved.
        if (sessionManager.expiredPlatform != null) {
            sessionManager.expiredPlatform.expireNotifyTime = System.currentTimeMillis();
            sessionManager.saveSettings(sessionManager.appContext);
        }
    }
}
