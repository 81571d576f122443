/*
 * Chat line of a room, either read from the room server's JSON or built by MessageBuilder for the
 * user's own sent message.
 */
package com.ss.android.ugc.live.core.chatroom.model.message;

import com.ss.android.ugc.live.core.user.model.User;

/** A chat message of the room's text list. */
public class ChatMessage extends BaseMessage {
    private String content;
    private User user;

    public ChatMessage() {
        super(MessageType.CHAT);
    }

    /**
     * Sets the header ids as well as the content, since presenters filter by roomId and
     * de-duplicate by messageId.
     */
    public ChatMessage(long roomId, long messageId, String content, User user) {
        this();
        getBaseMessage().roomId = roomId;
        getBaseMessage().messageId = messageId;
        this.content = content;
        this.user = user;
    }

    public String getContent() {
        return content;
    }

    public User getUser() {
        return user;
    }
}
