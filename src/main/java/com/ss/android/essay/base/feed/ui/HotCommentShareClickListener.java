/*
 * Forwards a share tap on one hot comment row to its HotCommentLayout, together with the comment
 * the row was bound to.
 */
package com.ss.android.essay.base.feed.ui;

import android.view.View;

import com.ss.android.sdk.model.Comment;

/** The share button of a hot comment row hands the comment on for sharing. */
class HotCommentShareClickListener implements View.OnClickListener {
    private final HotCommentLayout layout;
    private final Comment comment;

    HotCommentShareClickListener(HotCommentLayout layout, Comment comment) {
        this.layout = layout;
        this.comment = comment;
    }

    @Override
    public void onClick(View v) {
        // The false flag is passed through unchanged; its meaning is defined in
        // handleCommentAction.
        layout.handleCommentAction(comment, false);
    }
}
