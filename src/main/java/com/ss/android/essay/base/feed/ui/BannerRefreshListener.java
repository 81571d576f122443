/*
 * Connects the banner layout's refresh callback to the fragment. Every pull goes straight to
 * EssayFeedFragment.pullRefresh, with no checks of its own.
 */
package com.ss.android.essay.base.feed.ui;

import com.ss.android.ugc.live.core.ui.feed.widget.BannerSwipeRefreshLayout;

/** A pull on a list with a banner refreshes the list. */
class BannerRefreshListener implements BannerSwipeRefreshLayout.RefreshListener {
    private final EssayFeedFragment fragment;

    BannerRefreshListener(EssayFeedFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onRefresh() {
        fragment.pullRefresh();
    }
}
