/*
 * A dialog button handler that dismisses the dialog and starts LoginActivity from the given
 * activity. The two flags it is built with pass through unchanged as the "use_anim" and
 * "use_swipe" extras, so the caller decides the values the login screen receives.
 */
package com.ss.android.sdk.app;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.ss.android.sdk.activity.LoginActivity;

/**
 * "Need help" on the alert that the account is bound to another user: opens the login screen, where
 * the user can sign in to the account the platform is bound to.
 */
class DupAlertHelpListener implements DialogInterface.OnClickListener {
    private final Activity activity;
    private final boolean useAnim;
    private final boolean useSwipe;

    DupAlertHelpListener(Activity activity, boolean useAnim, boolean useSwipe) {
        this.activity = activity;
        this.useAnim = useAnim;
        this.useSwipe = useSwipe;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        Intent intent = new Intent(activity, LoginActivity.class);
        intent.putExtra("use_anim", useAnim);
        intent.putExtra("use_swipe", useSwipe);
        activity.startActivity(intent);
    }
}
