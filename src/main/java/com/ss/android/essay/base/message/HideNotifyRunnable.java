/*
 * Calls the fragment's hideNotifyView unconditionally; any check of the fragment's state lies in
 * that method.
 */
package com.ss.android.essay.base.message;

/** Hides a list screen's hint when its time is up (see BaseListFragment.showNotifyText). */
class HideNotifyRunnable implements Runnable {
    private final BaseListFragment<?, ?> fragment;

    HideNotifyRunnable(BaseListFragment<?, ?> fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.hideNotifyView();
    }
}
