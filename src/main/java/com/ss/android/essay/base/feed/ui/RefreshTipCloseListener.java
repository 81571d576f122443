/*
 * A click handler that hands the whole job to the fragment's hideRefreshTip, the same method the
 * timed hide calls.
 */
package com.ss.android.essay.base.feed.ui;

import android.view.View;

/** The close button of the pull-to-refresh hint hides it for good. */
class RefreshTipCloseListener implements View.OnClickListener {
    private final EssayFeedFragment fragment;

    RefreshTipCloseListener(EssayFeedFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.hideRefreshTip();
    }
}
