/*
 * HttpApi calls take it in a one-element array parameter named abortHolder.
 */
package com.ss.android.common.http;

/** Handle that cancels a request in flight. */
public interface Abortable {
    void abort();
}
