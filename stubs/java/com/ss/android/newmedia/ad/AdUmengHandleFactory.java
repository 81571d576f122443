// Stand-in for the analytics vendor's app-wall ad SDK, which can't be had: there is no wall, so no handle.
package com.ss.android.newmedia.ad;

import android.app.Activity;

public final class AdUmengHandleFactory {
    private AdUmengHandleFactory() {
    }

    public static IAdUmengHandle getHandle(Activity activity) {
        return null;
    }
}
