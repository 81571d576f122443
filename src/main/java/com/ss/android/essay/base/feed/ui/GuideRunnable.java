/*
 * Asks the fragment to show the guide when run, and records success in the shared app data so
 * later runs can skip it.
 */
package com.ss.android.essay.base.feed.ui;

/** Shows the comment-share guide once: when it could be shown, it is not shown again. */
class GuideRunnable implements Runnable {
    private final EssayFeedFragment fragment;

    GuideRunnable(EssayFeedFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        // The view check comes first, so a task that runs after the view is gone neither shows the
        // guide nor marks it as seen.
        if (fragment.isViewActive() && fragment.showCommentGuide()) {
            fragment.appData.setShareHotCommentGuideShow(true);
        }
    }
}
