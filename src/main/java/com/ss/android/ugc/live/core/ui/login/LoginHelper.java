/*
 * Opens the login screen by passing the call straight to the auth package's startLogin.
 */
package com.ss.android.ugc.live.core.ui.login;

/** The profile cards' name for opening the login screen (see auth.LoginHelper). */
public class LoginHelper {

    public static void showLogin() {
        com.ss.android.ugc.live.core.ui.auth.LoginHelper.startLogin();
    }
}
