/*
 * Keeps the text message presenter told whether the message list sits at its end, checking after
 * every scroll event, and skips the call while the fragment has no presenter.
 */
package com.ss.android.ugc.live.core.ui.chatroom.interaction;

import android.support.v7.widget.RecyclerView;

/** Tells the text list whether the user reads its end (new messages below count as unread otherwise). */
class MessagesScrollListener extends RecyclerView.OnScrollListener {
    private final LiveInteractionFragment fragment;

    MessagesScrollListener(LiveInteractionFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        if (fragment.textMessagePresenter != null) {
            // canScrollVertically(1) is false exactly when no content lies below, so a list short
            // enough to fit the screen also counts as at the bottom.
            fragment.textMessagePresenter.setAtBottom(!recyclerView.canScrollVertically(1));
        }
    }
}
