/*
 * Generic over the progress value; ProgressMultipartEntity reports byte counts as Long.
 */
package com.ss.android.common.util;

/** Receives the progress of a running transfer. */
public interface ProgressListener<T> {
    void onProgress(T progress);
}
