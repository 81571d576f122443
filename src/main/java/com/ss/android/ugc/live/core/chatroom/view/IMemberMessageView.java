/*
 * Two callbacks for member messages: one for an entry into the room, one for any other change.
 */
package com.ss.android.ugc.live.core.chatroom.view;

import com.ss.android.ugc.live.core.chatroom.model.message.MemberMessage;

/** Hears members entering the room and other changes among them. */
public interface IMemberMessageView {
    void onMemberEnter(MemberMessage message);

    void onMemberChanged(MemberMessage message);
}
