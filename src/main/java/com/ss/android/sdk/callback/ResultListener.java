package com.ss.android.sdk.callback;

import com.ss.android.sdk.app.LoginStateListener;

/**
 * A page that follows the results of the session's login, refresh and logout (registered with
 * SessionManager.addLoginStateListener).
 */
public interface ResultListener extends LoginStateListener {
}
