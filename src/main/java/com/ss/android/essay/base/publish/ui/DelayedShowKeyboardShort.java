package com.ss.android.essay.base.publish.ui;

/** Shows the keyboard once the screen is laid out. */
class DelayedShowKeyboardShort implements Runnable {
    private final UgcPublishEssayActivity activity;

    DelayedShowKeyboardShort(UgcPublishEssayActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (activity.isViewValid()) {
            activity.showKeyboard();
        }
    }
}
