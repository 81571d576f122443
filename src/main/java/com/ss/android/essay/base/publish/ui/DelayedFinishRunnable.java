/*
 * Posted task that calls onBackPressed only while isViewValid holds, so it does nothing if the
 * screen is gone by the time it runs.
 */
package com.ss.android.essay.base.publish.ui;

/** Leaves the screen (as back does, so a written post may be kept) after the keyboard went away. */
class DelayedFinishRunnable implements Runnable {
    private final UgcPublishEssayActivity activity;

    DelayedFinishRunnable(UgcPublishEssayActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (activity.isViewValid()) {
            activity.onBackPressed();
        }
    }
}
