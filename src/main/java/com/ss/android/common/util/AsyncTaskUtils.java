/*
 * Starts an AsyncTask on AsyncTask's shared pool, so several tasks run side by side and finish in
 * no set order.
 */
package com.ss.android.common.util;

import android.os.AsyncTask;

/** Runs AsyncTasks on the shared thread pool instead of the serial executor. */
public class AsyncTaskUtils {

    @SafeVarargs
    public static <P> void execute(AsyncTask<P, ?, ?> task, P... params) {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }
}
