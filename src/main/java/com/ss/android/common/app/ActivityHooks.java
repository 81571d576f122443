/*
 * Holds a process-wide hook that a module may install for the main screen to run when it is
 * created.
 */
package com.ss.android.common.app;

import android.app.Activity;

/** Hooks a module of the app can set for its screens to run; none is set unless a module sets it. */
public class ActivityHooks {

    /** Runs when the main screen is created (the points module's hook). */
    public interface IntegralHandler {
        void handle(Activity activity);
    }

    /**
     * Volatile so that a handler set on one thread is seen by screens created on another; the
     * field stays null until a module sets it.
     */
    private static volatile IntegralHandler integralHandler;

    public static IntegralHandler getIntegralHandler() {
        return integralHandler;
    }

    public static void setIntegralHandler(IntegralHandler handler) {
        integralHandler = handler;
    }
}
