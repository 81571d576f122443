/*
 * Hands a tap on a row of CommentActivity's list to its showCommentMenu, with the tapped view and
 * position; the row id is not used.
 */
package com.ss.android.sdk.activity;

import android.view.View;
import android.widget.AdapterView;

/**
 * A tap on a comment row opens the comment's action menu.
 */
class CommentItemClickListener implements AdapterView.OnItemClickListener {
    private final CommentActivity activity;

    CommentItemClickListener(CommentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        activity.showCommentMenu(view, position);
    }
}
