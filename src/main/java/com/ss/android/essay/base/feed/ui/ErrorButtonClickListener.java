/*
 * Calls refresh(true) on its EssayFeedFragment for every click, without checking the fragment's
 * state first.
 */
package com.ss.android.essay.base.feed.ui;

import android.view.View;

/** The retry button of the error view loads the list again. */
class ErrorButtonClickListener implements View.OnClickListener {
    private final EssayFeedFragment fragment;

    ErrorButtonClickListener(EssayFeedFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.refresh(true);
    }
}
