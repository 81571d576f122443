/*
 * Barrage in the room, either read from JSON or built by MessageBuilder for the user's own.
 * TextMessagePresenter lists it, and RoomPresenter forwards it to its view.
 */
package com.ss.android.ugc.live.core.chatroom.model.message;

import com.ss.android.ugc.live.core.user.model.User;

/** A paid barrage, drawn across the screen and listed with the chat. */
public class ScreenMessage extends BaseMessage {
    private long chatId;
    private String content;
    private User userInfo;

    public ScreenMessage() {
        super(MessageType.SCREEN);
    }

    /**
     * Fills the header ids, so a message built in code passes room filtering and can be
     * de-duplicated; chatId stays a separate field.
     */
    public ScreenMessage(long roomId, long messageId, long chatId, String content, User userInfo) {
        this();
        getBaseMessage().roomId = roomId;
        getBaseMessage().messageId = messageId;
        this.chatId = chatId;
        this.content = content;
        this.userInfo = userInfo;
    }

    public long getChatId() {
        return chatId;
    }

    public String getContent() {
        return content;
    }

    public User getUserInfo() {
        return userInfo;
    }
}
