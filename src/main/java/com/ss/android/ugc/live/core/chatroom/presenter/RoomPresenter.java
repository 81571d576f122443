/*
 * The presenter that makes the socket enter the room: constructing it registers for messages and
 * then enters, and release stops listening and leaves. It forwards gift, digg, member and barrage
 * messages to the view and ignores chat and control.
 */
package com.ss.android.ugc.live.core.chatroom.presenter;

import com.ss.android.ugc.live.core.chatroom.bl.ChatRoomSocketManager;
import com.ss.android.ugc.live.core.chatroom.model.message.BaseMessage;
import com.ss.android.ugc.live.core.chatroom.view.IMessageView;

/** Enters the room on the chat socket and hands its gifts, diggs, members and barrages to the view. */
public class RoomPresenter extends RoomMessagePresenter {
    private final IMessageView view;

    public RoomPresenter(IMessageView view, long roomId) {
        super(roomId);
        this.view = view;
        // Runs after super has registered the listener, so the room's first messages already have
        // a receiver.
        ChatRoomSocketManager.getInstance().enterRoom(roomId);
    }

    @Override
    void handle(BaseMessage message) {
        switch (message.getType()) {
            case GIFT:
            case DIGG:
            case MEMBER:
            case SCREEN:
                view.onMessage(message);
                break;
            default:
                break;
        }
    }

    @Override
    public void release() {
        super.release();
        // leaveRoom sends the leave only if the socket is still in this room.
        ChatRoomSocketManager.getInstance().leaveRoom(roomId);
    }
}
