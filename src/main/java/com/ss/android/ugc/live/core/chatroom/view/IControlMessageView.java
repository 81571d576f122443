/*
 * One callback through which a listener receives each ControlMessage the room delivers.
 */
package com.ss.android.ugc.live.core.chatroom.view;

import com.ss.android.ugc.live.core.chatroom.model.message.ControlMessage;

/** Hears the room's pause, resume and end. */
public interface IControlMessageView {
    void onControlMessage(ControlMessage message);
}
