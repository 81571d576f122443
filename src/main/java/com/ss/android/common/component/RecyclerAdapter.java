/*
 * Lifecycle callbacks a host forwards to its adapter; the interface itself fixes no call order.
 */
package com.ss.android.common.component;

/** An adapter told its host's lifecycle, so it can pause, resume and release its loaders. */
public interface RecyclerAdapter {
    void onResume();

    void onPause();

    void onStop();

    void onDestroy();
}
