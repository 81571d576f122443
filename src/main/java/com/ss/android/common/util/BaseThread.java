/*
 * Names each instance after its runtime class, so a subclass FeedThread runs as "FeedThread", and
 * an anonymous subclass gets an empty name.
 */
package com.ss.android.common.util;

import com.ss.android.common.ApiThread;

/** A worker thread for one API call, named after its class. */
public class BaseThread extends ApiThread {

    public BaseThread() {
        super("BaseThread", Priority.HIGH);
        setName(getClass().getSimpleName());
    }
}
