/*
 * Makes a named thread whose scheduling priority comes from the Priority enum: LOW maps to the
 * platform's minimum thread priority and HIGH to normal.
 */
package com.ss.android.common;

/** A named worker thread for one API call, run at the given priority. */
public class ApiThread extends Thread {

    public enum Priority {
        LOW(Thread.MIN_PRIORITY), HIGH(Thread.NORM_PRIORITY);

        final int threadPriority;

        Priority(int threadPriority) {
            this.threadPriority = threadPriority;
        }
    }

    public ApiThread(String name, Priority priority) {
        super(name);
        // A null priority gives normal priority, the same as HIGH.
        setPriority(priority != null ? priority.threadPriority : Thread.NORM_PRIORITY);
    }
}
