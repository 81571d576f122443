/*
 * A deferred task that hides the refresh hint through the fragment. It shares hideRefreshTip with
 * the close button.
 */
package com.ss.android.essay.base.feed.ui;

/** Hides the pull-to-refresh hint after it was shown for a while; it is not shown again. */
class RefreshTipRunnable implements Runnable {
    private final EssayFeedFragment fragment;

    RefreshTipRunnable(EssayFeedFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        // Does nothing when the view is gone or no hint layout exists.
        if (fragment.isViewActive() && fragment.refreshTipLayout != null) {
            fragment.hideRefreshTip();
        }
    }
}
