/*
 * Subscribes to the room's socket messages through RoomMessagePresenter and passes only
 * ControlMessage ones to the view; the base class has already dropped messages from other rooms.
 */
package com.ss.android.ugc.live.core.chatroom.presenter;

import com.ss.android.ugc.live.core.chatroom.model.message.BaseMessage;
import com.ss.android.ugc.live.core.chatroom.model.message.ControlMessage;
import com.ss.android.ugc.live.core.chatroom.view.IControlMessageView;

/** Hands the room's control messages (pause, resume, end) to the view. */
public class LiveStatusPresenter extends RoomMessagePresenter {
    private final IControlMessageView view;

    public LiveStatusPresenter(long roomId, IControlMessageView view) {
        super(roomId);
        this.view = view;
    }

    @Override
    void handle(BaseMessage message) {
        // Chat, member and other types are ignored here and left to the other presenters.
        if (message instanceof ControlMessage) {
            view.onControlMessage((ControlMessage) message);
        }
    }
}
