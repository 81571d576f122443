/*
 * Reads and resets the fragment's tapCount and diggPending; a count of zero sends nothing but
 * still resets. For example, five taps before it runs give one digg call with a count of 5.
 */
package com.ss.android.ugc.live.core.ui.chatroom.interaction;

import com.ss.android.ugc.live.core.chatroom.bl.ChatRoomManager;

/** Sends the taps gathered since the first one as one digg request, then starts a new window. */
class DiggRunnable implements Runnable {
    private final LiveInteractionFragment fragment;

    DiggRunnable(LiveInteractionFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        if (fragment.tapCount > 0) {
            ChatRoomManager.getInstance().digg(fragment.handler, fragment.roomId, fragment.tapCount);
        }
        fragment.tapCount = 0;
        fragment.diggPending = false;
    }
}
