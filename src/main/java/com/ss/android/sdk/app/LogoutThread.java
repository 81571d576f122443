/*
 * An ApiThread that calls the session manager's validateSession when run, passing the name and
 * priority given at construction to the base class.
 */
package com.ss.android.sdk.app;

import com.ss.android.common.ApiThread;

/**
 * Logs the user out on the server (SessionManager.validateSession).
 */
class LogoutThread extends ApiThread {
    private final SessionManager sessionManager;

    LogoutThread(SessionManager sessionManager, String name, Priority priority) {
        super(name, priority);
        this.sessionManager = sessionManager;
    }

    @Override
    public void run() {
        sessionManager.validateSession();
    }
}
