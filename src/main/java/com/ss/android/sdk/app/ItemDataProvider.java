/*
 * A two-way cache contract keyed by ActionSource: one method reads stored comment data, and the
 * other hands updated data back.
 */
package com.ss.android.sdk.app;

import com.ss.android.sdk.ActionSource;

/**
 * Keeps the comments loaded for items, so a comment screen reopened for the same item starts from
 * them (BaseAppData.getCommentData / notifyCommentData).
 */
public interface ItemDataProvider {
    CommentData getCommentData(ActionSource source);

    void onCommentData(ActionSource source, CommentData data);
}
