// Stand-in for the registration with the vendors' push services, which can't be had: it records that the
// device asked to register.
package com.ss.android.newmedia.message;

import android.content.Context;

public final class PushHelper {
    private static volatile boolean sRegistered;

    private PushHelper() {
    }

    public static void register(Context context) {
        sRegistered = true;
    }
}
