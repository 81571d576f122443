/*
 * Holds three integer web view tweaks that the app settings set. Each stays -1 until its setter
 * stores a value.
 */
package com.ss.android.newmedia.app;

/** Web view tweaks from the app settings; -1 means the server set none. */
public final class WebViewTweaks {
    /**
     * All three fields are volatile, so a value a setter stores on one thread is visible to
     * readers on any other.
     */
    static volatile int sWebViewFlag = -1;
    static volatile int sTweakDeviceMotion = -1;
    static volatile int sTweakDrawingCache = -1;

    private WebViewTweaks() {
    }

    public static void setWebViewFlag(int flag) {
        sWebViewFlag = flag;
    }

    public static void setTweakDeviceMotion(int tweak) {
        sTweakDeviceMotion = tweak;
    }

    public static void setTweakDrawingCache(int tweak) {
        sTweakDrawingCache = tweak;
    }
}
