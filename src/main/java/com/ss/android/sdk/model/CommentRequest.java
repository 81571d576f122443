/*
 * Carries one comment-page request in and its results out. The final fields are fixed by the
 * caller at construction, and the mutable ones are written while loading. totalCount stays -1
 * until something sets it, so an untouched request can be told from one that found zero comments.
 */
package com.ss.android.sdk.model;

import com.ss.android.sdk.ActionSource;
import com.ss.android.sdk.app.CommentList;

/**
 * One page request of an item's comments and, once CommentLoadTask has run, its answer.
 * List types: 1 hot, 2 recent, 3 friends, -1 hot and recent, -2 friends, hot and recent.
 */
public class CommentRequest {
    public final int requestId;
    public final ActionSource source;
    public final int listType;
    public final int offset;
    /** The page size asked for; after loading, the number of comments the page brought. */
    public int count;
    public final long concernId;
    public final boolean needShort;

    /**
     * -1 means not set yet, as distinct from a real count of 0.
     */
    public int totalCount = -1;
    /** 12 no network, 14 item deleted, 15 comments banned, 18 other. */
    public int errorCode;
    public boolean banComment;
    public boolean interactive;
    /**
     * Which of the three lists get filled depends on listType. For example, type 1 concerns only
     * hot comments.
     */
    public CommentList friendList;
    public CommentList hotList;
    public CommentList recentList;

    public CommentRequest(int requestId, ActionSource source, int listType, int offset, int count,
            long concernId, boolean needShort) {
        this.requestId = requestId;
        this.source = source;
        this.listType = listType;
        this.offset = offset;
        this.count = count;
        this.concernId = concernId;
        this.needShort = needShort;
    }
}
