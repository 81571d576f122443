/*
 * Pairs a room message with the text shown for it; subclasses, made by a TextMessageFactory,
 * decide that text.
 */
package com.ss.android.ugc.live.core.chatroom.textmessage;

import com.ss.android.ugc.live.core.chatroom.model.message.BaseMessage;

/** A line of the room's text list: a room message and the text it shows. */
public abstract class AbsTextMessage {
    protected final BaseMessage message;

    public AbsTextMessage(BaseMessage message) {
        this.message = message;
    }

    public BaseMessage getMessage() {
        return message;
    }

    public abstract CharSequence getText();
}
