/*
 * A deferred task that asks the fragment for feed data when it runs, provided the view still
 * exists.
 */
package com.ss.android.essay.base.feed.ui;

/** Asks how many items are newer than the list's top; the tip shows when the user sees the list. */
class TipRefreshRunnable implements Runnable {
    private final EssayFeedFragment fragment;

    TipRefreshRunnable(EssayFeedFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        if (fragment.isViewActive()) {
            // Passes 1 when the fragment is visible to the user and 0 otherwise; requestFeedData
            // decides what the flag changes.
            fragment.requestFeedData(fragment.isUserVisible() ? 1 : 0);
        }
    }
}
