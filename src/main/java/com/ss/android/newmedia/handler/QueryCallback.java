/*
 * Reports whether a query succeeded, together with its result of the caller's type.
 */
package com.ss.android.newmedia.handler;

/** Owner of a WeakQueryHandler: gets a query's result (what 10) or failure (what 11). */
public interface QueryCallback<T> {
    void onQueryResult(boolean success, T result);
}
