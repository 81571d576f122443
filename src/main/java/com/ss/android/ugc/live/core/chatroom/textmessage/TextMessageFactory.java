/*
 * Supplied to TextMessagePresenter, which calls it once for each message it lists to build that
 * message's line.
 */
package com.ss.android.ugc.live.core.chatroom.textmessage;

import com.ss.android.ugc.live.core.chatroom.model.message.BaseMessage;

/** Makes the text-list line of a room message. */
public interface TextMessageFactory {
    AbsTextMessage createTextMessage(BaseMessage message);
}
