/*
 * Keeps one watcher per process, bound to the application context of whichever caller comes first.
 * Every resumed activity calls check, which starts the app-log session only when the network is
 * allowed and the session is not running, then gives it the app info.
 */
package com.ss.android.newmedia;

import android.app.Activity;
import android.content.Context;

import com.ss.android.common.applog.AppLogSession;

/** Makes sure the app-log session runs while the app is in use and the network is allowed. */
public class SessionWatcher {
    private static SessionWatcher sInstance;

    private final Context context;

    private SessionWatcher(Context context) {
        // The application context is kept, so the singleton does not hold the first activity that
        // created it.
        this.context = context.getApplicationContext();
    }

    public static synchronized SessionWatcher getInstance(Context context) {
        // Contexts passed to later calls are ignored once the instance exists.
        if (sInstance == null) {
            sInstance = new SessionWatcher(context);
        }
        return sInstance;
    }

    public static void onActivityResumed(Activity activity) {
        getInstance(activity).check();
    }

    /** Starts the app-log session if it is not running yet. */
    public void check() {
        // While the network is not allowed no session is started, so the next resume tries again.
        if (!BaseAppData.isAllowNetwork(context)) {
            return;
        }
        AppLogSession session = AppLogSession.getInstance(context);
        if (!session.isStarted()) {
            session.start();
            // The app info is set only when this call starts the session; a session that is
            // already running is left as it is.
            session.setAppInfo(BaseAppData.getInstance().getAppContext());
        }
    }
}
