/*
 * Asks the online presenter to load the room's viewers again whenever a scroll of the avatar row
 * comes to rest at its right end.
 */
package com.ss.android.ugc.live.core.ui.chatroom.interaction;

import android.support.v7.widget.RecyclerView;

/** Reaching the end of the viewers' avatars loads them again. */
class WatchUserScrollListener extends RecyclerView.OnScrollListener {
    private final LiveInteractionFragment fragment;

    WatchUserScrollListener(LiveInteractionFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        // Only the idle state counts, so one settled scroll triggers one refresh rather than one
        // per frame; a row too short to scroll right triggers it as well.
        if (newState == RecyclerView.SCROLL_STATE_IDLE && !recyclerView.canScrollHorizontally(1)
                && fragment.onlinePresenter != null) {
            fragment.onlinePresenter.refresh(fragment.roomId, false);
        }
    }
}
