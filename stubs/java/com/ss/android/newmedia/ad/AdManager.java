// Stand-in for the ad manager and the ad SDK it starts, which can't be had: it records that they were
// started.
package com.ss.android.newmedia.ad;

import android.content.Context;

public final class AdManager {
    private static volatile boolean sInited;
    private static volatile boolean sSdkInited;

    private AdManager() {
    }

    public static void init() {
        sInited = true;
    }

    public static void initSdk(Context context) {
        sSdkInited = true;
    }
}
