/*
 * Keeps the settings switch for the input-method leak workaround; it can be read and written from
 * different threads.
 */
package com.ss.android.newmedia.app;

/** Web view switches from the app settings. */
public final class WebViewFlags {
    /** Whether web pages work around the input-method leak (fix_imm_memory_leak). */
    static volatile boolean sFixImmLeak = true;

    private WebViewFlags() {
    }

    public static void setFixImmLeak(boolean fix) {
        // The field is volatile, so a value written on one thread is seen by later reads on other
        // threads.
        sFixImmLeak = fix;
    }
}
