/*
 * A callback interface with a single refresh notification that takes no arguments.
 */
package com.ss.android.sdk.app;

/**
 * Told when the app's activity list changes (BaseAppData.notifyActivityListeners).
 */
public interface ActivityListener {
    void onRefresh();
}
