/*
 * Forwards a tap anywhere in a comment's text to the adapter's user-click handling for this
 * holder's row, passing false as the second argument.
 */
package com.ss.android.essay.base.detail.comment;

import android.view.View;

/** A tap on a name in a comment's text: the page of the comment's author, as a tap on the row's name. */
class ContentClickListener implements View.OnClickListener {
    private final CommentAdapter adapter;
    private final CommentAdapter.CommentHolder holder;

    ContentClickListener(CommentAdapter adapter, CommentAdapter.CommentHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public void onClick(View view) {
        adapter.onUserClick(holder, false);
    }
}
