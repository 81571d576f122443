/*
 * Screens implementing this answer whether their resume counts.
 */
package com.ss.android.sdk.activity;

/**
 * A screen that may ask not to count as the app coming to the front (BaseAppData.onActivityResumed).
 */
public interface ResumeGuard {
    boolean isResumeTracked();
}
