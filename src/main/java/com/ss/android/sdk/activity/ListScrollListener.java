/*
 * Asks CommentActivity for more comments while the user is scrolling, once the last row shows, the
 * list has more and nothing is loading.
 */
package com.ss.android.sdk.activity;

import android.widget.AbsListView;

/**
 * Loads the next page of the comment screen's list when the user scrolls its last row into view.
 * Layout passes alone load nothing, so a failed page is not asked for again until the user scrolls.
 */
class ListScrollListener implements AbsListView.OnScrollListener {
    private final CommentActivity activity;
    private boolean scrolling;

    ListScrollListener(CommentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        scrolling = scrollState != SCROLL_STATE_IDLE;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Example: rows 10 to 19 of 20 showing gives 10+10>=20, so a load starts; loadingMore then
        // blocks repeat requests from further scroll events.
        if (scrolling && totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount
                && activity.currentList.hasMore && !activity.loadingMore) {
            activity.loadMoreComments();
        }
    }
}
