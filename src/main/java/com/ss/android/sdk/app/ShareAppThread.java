/*
 * An ApiThread that makes one GET to the URL given at construction and discards the body; any
 * exception is logged and swallowed. The session manager argument is not kept.
 */
package com.ss.android.sdk.app;

import com.ss.android.common.ApiThread;
import com.ss.android.common.util.Logger;
import com.ss.android.common.util.NetworkUtils;

/**
 * Tells the server to share the app on a newly bound platform (SessionManager.shareAppUponAuth). The
 * answer is not needed; a failure is only logged.
 */
class ShareAppThread extends ApiThread {
    private final String url;

    ShareAppThread(SessionManager sessionManager, String name, Priority priority, String url) {
        super(name, priority);
        this.url = url;
    }

    @Override
    public void run() {
        try {
            NetworkUtils.executeGet(1024, url);
        } catch (Exception e) {
            Logger.w("ShareAppThread", "app share failed: " + e);
        }
    }
}
