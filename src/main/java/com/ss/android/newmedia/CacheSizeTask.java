/*
 * Calls BaseAppData.notifyCacheListeners when run, so listeners hear of a new cache size on
 * whichever thread posts it.
 */
package com.ss.android.newmedia;

/** Posted to the main thread when a cache size is ready: tells the cache-size listeners. */
class CacheSizeTask implements Runnable {
    private final BaseAppData appData;

    CacheSizeTask(BaseAppData appData) {
        this.appData = appData;
    }

    @Override
    public void run() {
        appData.notifyCacheListeners();
    }
}
