/*
 * Receives the room's messages through RoomMessagePresenter and picks out MemberMessage ones,
 * splitting entries from all other member changes for the view.
 */
package com.ss.android.ugc.live.core.chatroom.presenter;

import com.ss.android.ugc.live.core.chatroom.model.message.BaseMessage;
import com.ss.android.ugc.live.core.chatroom.model.message.MemberMessage;
import com.ss.android.ugc.live.core.chatroom.view.IMemberMessageView;

/** Hands the room's member messages to the view: entries, and every other change. */
public class MemberPresenter extends RoomMessagePresenter {
    private final IMemberMessageView view;

    public MemberPresenter(IMemberMessageView view, long roomId) {
        super(roomId);
        this.view = view;
    }

    @Override
    void handle(BaseMessage message) {
        if (message instanceof MemberMessage) {
            MemberMessage member = (MemberMessage) message;
            // An entry without a user goes to onMemberChanged, so onMemberEnter always has a user
            // to show.
            if (member.getAction() == MemberMessage.ACTION_ENTER && member.getUser() != null) {
                view.onMemberEnter(member);
            } else {
                view.onMemberChanged(member);
            }
        }
    }
}
