/*
 * Base for presenters fed by ChatRoomSocketManager: constructing one registers it as a listener,
 * and release unregisters it.
 */
package com.ss.android.ugc.live.core.chatroom.presenter;

import com.ss.android.ugc.live.core.chatroom.bl.ChatRoomSocketManager;
import com.ss.android.ugc.live.core.chatroom.model.message.BaseMessage;

/** A presenter fed by the chat room's socket with the messages of its room, until released. */
abstract class RoomMessagePresenter implements ChatRoomSocketManager.MessageListener {
    protected final long roomId;

    RoomMessagePresenter(long roomId) {
        this.roomId = roomId;
        ChatRoomSocketManager.getInstance().addMessageListener(this);
    }

    @Override
    public final void onMessage(BaseMessage message) {
        // A room check on top of the socket manager's, so each presenter sees only its own room
        // even if the socket moves to another.
        if (message.getBaseMessage().roomId == roomId) {
            handle(message);
        }
    }

    abstract void handle(BaseMessage message);

    /**
     * Must be called when done; otherwise the singleton socket manager keeps holding this
     * presenter and its view.
     */
    public void release() {
        ChatRoomSocketManager.getInstance().removeMessageListener(this);
    }
}
