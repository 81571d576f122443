/*
 * Read from the chat answer by ChatRoomManager.sendChat; MessageBuilder.buildChatMessage copies
 * its id and text into a ChatMessage.
 */
package com.ss.android.ugc.live.core.chatroom.model;

/** The live API's answer to a chat message sent: its id and the text as the room got it. */
public class ChatResult {
    private long msgId;
    private String content;

    public long getMsgId() {
        return msgId;
    }

    public String getContent() {
        return content;
    }
}
