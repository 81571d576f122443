/*
 * Writes each count as text into the fragment's four debug views in the order gifts, chats, diggs,
 * members, the same order in which DebugMessageCounter passes them.
 */
package com.ss.android.ugc.live.core.ui.chatroom.interaction;

import com.ss.android.ugc.live.core.ui.chatroom.debug.DebugMessageCounter;

/** Shows the message counts on the debug panel. */
class DebugCountListener implements DebugMessageCounter.Listener {
    private final LiveInteractionFragment fragment;

    DebugCountListener(LiveInteractionFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onCountChanged(int gifts, int chats, int diggs, int members) {
        fragment.giftMsgNumber.setText(String.valueOf(gifts));
        fragment.chatMsgNumber.setText(String.valueOf(chats));
        fragment.diggMsgNumber.setText(String.valueOf(diggs));
        fragment.memberMsgNumber.setText(String.valueOf(members));
    }
}
