package com.ss.android.sdk.app;

/**
 * Told each time the session is refreshed, logged in or logged out (SessionManager.notifyLoginResult).
 */
public interface LoginStateListener {
    /**
     * @param success whether the refresh succeeded
     * @param errorRes on failure the string resource of the reason; on success the platform flag
     *                 (see SessionManager.getPlatformByFlag), 0 for none
     */
    void onAccountRefresh(boolean success, int errorRes);
}
