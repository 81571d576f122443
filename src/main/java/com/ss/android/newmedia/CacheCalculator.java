package com.ss.android.newmedia;

/** Measures the app's cache; BaseAppData.requestCalcCacheSize runs it off the main thread. */
public abstract class CacheCalculator {
    /** The app's name, set when the app modules start. */
    public static String appName;

    /** The cache size in bytes. */
    public abstract long calculateCacheSize();
}
