// Stand-in for the splash-ad cache (the ad service behind it can't be had): it keeps when the cache was
// loaded and refreshed, and holds no ads.
package com.ss.android.newmedia.ad;

import android.content.Context;

public class AdCache {
    private static AdCache sInstance;

    private boolean loaded;
    private long lastRefreshTime;

    private AdCache() {
    }

    public static synchronized AdCache getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new AdCache();
        }
        return sInstance;
    }

    public synchronized void load() {
        loaded = true;
    }

    public synchronized void refresh() {
        lastRefreshTime = System.currentTimeMillis();
    }

    public synchronized void clear() {
        loaded = false;
        lastRefreshTime = 0L;
    }
}
