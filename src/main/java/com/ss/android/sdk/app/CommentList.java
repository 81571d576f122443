/*
 * Mutable page state: the comments fetched so far, whether more exist, and the next offset to
 * request.
 */
package com.ss.android.sdk.app;

import com.ss.android.sdk.model.Comment;

import java.util.ArrayList;
import java.util.List;

/**
 * One list of comments (friends, hot or recent) and where its next page starts.
 */
public class CommentList {
    public final List<Comment> comments = new ArrayList<>();
    public boolean hasMore;
    public int offset;
}
