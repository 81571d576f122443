/*
 * Delays a scroll to a fixed row until the task runs. The row is captured when the task is
 * constructed, not when it runs.
 */
package com.ss.android.essay.base.feed.ui;

/** Scrolls the list to a row (its list position, headers included). */
class SetSelectionRunnable implements Runnable {
    private final EssayFeedFragment fragment;
    private final int position;

    SetSelectionRunnable(EssayFeedFragment fragment, int position) {
        this.fragment = fragment;
        this.position = position;
    }

    @Override
    public void run() {
        // Does nothing once the view or the list is gone, so a late run never touches a released
        // list.
        if (fragment.isViewActive() && fragment.listView != null) {
            fragment.listView.setSelection(position);
        }
    }
}
