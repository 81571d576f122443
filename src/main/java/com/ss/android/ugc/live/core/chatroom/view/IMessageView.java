/*
 * A single callback that receives each room message as its common BaseMessage type.
 */
package com.ss.android.ugc.live.core.chatroom.view;

import com.ss.android.ugc.live.core.chatroom.model.message.BaseMessage;

/** Hears the room's gifts, diggs, members and barrages. */
public interface IMessageView {
    void onMessage(BaseMessage message);
}
