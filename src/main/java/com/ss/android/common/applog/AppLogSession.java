/*
 * Holds one process-wide log session. getInstance lazily creates the singleton and ignores its
 * context. start draws a random UUID as the session id the first time it runs, and later calls
 * keep that id. Until then the id stays empty. The app info set here is read back inside the
 * package.
 */
package com.ss.android.common.applog;

import android.content.Context;

import com.ss.android.common.AppInfo;

import java.util.UUID;

/**
 * The log session: it starts once the user allowed network use, and from then on the logs may be
 * sent. Events logged in it carry its id.
 */
public class AppLogSession {

    private static AppLogSession sInstance;

    private volatile boolean started;
    private volatile String sessionId = "";
    private volatile AppInfo appInfo;

    public static synchronized AppLogSession getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new AppLogSession();
        }
        return sInstance;
    }

    public boolean isStarted() {
        return started;
    }

    /**
     * Synchronized so two racing first calls cannot each draw an id. The volatile fields let
     * isStarted and getSessionId read without taking the lock.
     */
    public synchronized void start() {
        if (!started) {
            sessionId = UUID.randomUUID().toString();
            started = true;
        }
    }

    public void setAppInfo(AppInfo appInfo) {
        this.appInfo = appInfo;
    }

    AppInfo getAppInfo() {
        return appInfo;
    }

    String getSessionId() {
        return sessionId;
    }
}
