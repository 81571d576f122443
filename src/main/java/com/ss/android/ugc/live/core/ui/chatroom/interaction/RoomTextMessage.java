/*
 * Wraps a chat or barrage message for the room's text list: getUser pulls the author from either
 * message type, and getText prefixes the content with that author's nickname.
 */
package com.ss.android.ugc.live.core.ui.chatroom.interaction;

import com.ss.android.ugc.live.core.chatroom.model.message.BaseMessage;
import com.ss.android.ugc.live.core.chatroom.model.message.ChatMessage;
import com.ss.android.ugc.live.core.chatroom.model.message.ScreenMessage;
import com.ss.android.ugc.live.core.chatroom.textmessage.AbsTextMessage;
import com.ss.android.ugc.live.core.user.model.User;

/** A line of the room's chat list: "name: text" for chat messages and barrages. */
class RoomTextMessage extends AbsTextMessage {

    RoomTextMessage(BaseMessage message) {
        super(message);
    }

    /** Who wrote it, or null. */
    User getUser() {
        if (message instanceof ChatMessage) {
            return ((ChatMessage) message).getUser();
        }
        return message instanceof ScreenMessage ? ((ScreenMessage) message).getUserInfo() : null;
    }

    @Override
    public CharSequence getText() {
        // Any other message type gives empty content and no user, so its text is "".
        String content = message instanceof ChatMessage ? ((ChatMessage) message).getContent()
                : message instanceof ScreenMessage ? ((ScreenMessage) message).getContent() : "";
        User user = getUser();
        // Example: nickname "nick" and content "hi" give "nick: hi"; with no user only "hi" is
        // shown.
        return user == null ? content : user.getNickName() + ": " + content;
    }
}
