/*
 * Holds one item's three comment lists with their paging state, plus facts about the item from the
 * server. A new instance reads as not yet loaded, through totalCount -1 and loadTime 0.
 */
package com.ss.android.sdk.app;

/**
 * The comments loaded for one item.
 */
public class CommentData {
    public final long groupId;
    public final CommentList friendList = new CommentList();
    public final CommentList hotList = new CommentList();
    public final CommentList recentList = new CommentList();
    /** Negative while unknown. */
    public int totalCount = -1;
    public boolean banComment;
    /** Whether a page of the friends section ([0]) or the hot section ([1]) is loading. */
    public final boolean[] loadingFlags = new boolean[2];
    /** When the first page was loaded; 0 before. */
    public long loadTime;

    public CommentData(long groupId) {
        this.groupId = groupId;
    }
}
