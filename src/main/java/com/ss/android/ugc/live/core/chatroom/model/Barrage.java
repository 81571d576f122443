/*
 * Has only getters; MessageBuilder.buildScreenMessage copies its ids and text into a
 * ScreenMessage, and ChatRoomManager.sendBarrage reads it from the answer.
 */
package com.ss.android.ugc.live.core.chatroom.model;

/** The live API's answer to a paid barrage: its ids, its text and the diamonds left. */
public class Barrage {
    private long msgId;
    private long chatId;
    private String content;
    private long leftDiamond;

    public long getMsgId() {
        return msgId;
    }

    public long getChatId() {
        return chatId;
    }

    public String getContent() {
        return content;
    }

    public long getLeftDiamond() {
        return leftDiamond;
    }
}
