/*
 * Asks SessionManager whether an activity result is a sign-in callback.
 */
package com.ss.android.sdk;

import android.content.Intent;

import com.ss.android.sdk.app.SessionManager;

/**
 * Reads activity results that concern the account.
 */
public class ActivityResultUtils {

    /**
     * True when the result is a sign-in callback saying that the platform account is bound to
     * another user; the screen then shows SessionManager.showLoginDupAlert.
     */
    public static boolean handleResult(int requestCode, int resultCode, Intent data) {
        // requestCode is ignored; only the result code and data decide.
        return SessionManager.getInstance().isAuthCallback(resultCode, data);
    }
}
