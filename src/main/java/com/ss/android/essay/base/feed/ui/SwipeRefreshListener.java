/*
 * Connects the layout's swipe-to-refresh gesture to the fragment, whose pullRefresh does the
 * loading.
 */
package com.ss.android.essay.base.feed.ui;

import android.support.v4.widget.SwipeRefreshLayout;

/** A pull on the list refreshes it. */
class SwipeRefreshListener implements SwipeRefreshLayout.OnRefreshListener {
    private final EssayFeedFragment fragment;

    SwipeRefreshListener(EssayFeedFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onRefresh() {
        fragment.pullRefresh();
    }
}
