/*
 * Tasks of one owner poll a one-way flag that cancel sets.
 */
package com.ss.android.common.util;

/** A cancel flag shared by the background tasks of one owner (e.g. an adapter's image loads). */
public class TaskInfo {

    /**
     * Volatile, so other threads see cancel without locking.
     */
    private volatile boolean cancelled;

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
