/*
 * Implementers add a loading-state hook to the list callbacks they already receive.
 */
package com.ss.android.essay.base.feed.ui;

/**
 * The screen showing the loading state of its primary list (the main screen's refresh button): it is
 * told when the list starts and stops loading, and, as a host of the lists, when it loaded.
 */
public interface RefreshCallback extends EssayListCallback {
    /**
     * Called with true when a load starts and false when it ends.
     */
    void onRefreshStateChanged(boolean refreshing);
}
