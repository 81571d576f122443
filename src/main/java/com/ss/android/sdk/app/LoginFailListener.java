package com.ss.android.sdk.app;

/**
 * Told the result of a user-name update (SessionManager.sendUserInfoRequest).
 */
public interface LoginFailListener {
    /**
     * @param success whether the name was changed
     * @param errorCode 0 on success, else 105 (session expired), 106 (name taken), 107 (invalid
     *                  name), 114 (profile locked) or a network error code
     * @param message the server's description of the error, or null
     */
    void onUserUpdate(boolean success, int errorCode, String message);
}
