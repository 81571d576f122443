/*
 * The part of a screen that helpers check before touching it, and the call they use to close it.
 */
package com.ss.android.common.app;

/** The app's screens as seen by helpers that must not touch a screen being torn down. */
public interface IBaseFragmentActivity {
    boolean isViewValid();

    boolean isFinishing();

    void finish();
}
