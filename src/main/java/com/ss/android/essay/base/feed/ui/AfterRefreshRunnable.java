/*
 * A Runnable that scrolls an EssayFeedFragment's list to its first row. It does nothing unless the
 * fragment's view is still active and a list exists when it runs.
 */
package com.ss.android.essay.base.feed.ui;

/** After a refresh that restores no position, the list starts at its top. */
class AfterRefreshRunnable implements Runnable {
    private final EssayFeedFragment fragment;

    AfterRefreshRunnable(EssayFeedFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        if (fragment.isViewActive() && fragment.listView != null) {
            fragment.listView.setSelection(0);
        }
    }
}
