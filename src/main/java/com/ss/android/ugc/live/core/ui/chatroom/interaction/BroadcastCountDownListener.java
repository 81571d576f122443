/*
 * Works through the fragment's shared fields. While the fragment is paused it only sets
 * pendingRefresh, leaving the fragment to act on it later; otherwise it posts action 3 at once.
 */
package com.ss.android.ugc.live.core.ui.chatroom.interaction;

import com.ss.android.ugc.live.core.ui.chatroom.widget.CountDownView;

/** When the broadcast's count-down ends, asks the room screen to refresh (on resume if paused). */
class BroadcastCountDownListener implements CountDownView.CountDownListener {
    private final LiveInteractionFragment fragment;

    BroadcastCountDownListener(LiveInteractionFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onCountDownFinished() {
        if (fragment.isPaused) {
            fragment.pendingRefresh = true;
        } else {
            fragment.postEvent(3);
        }
    }
}
