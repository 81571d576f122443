/*
 * An action number, public for direct reads, and an optional Room; the one-argument constructor
 * leaves the room null.
 */
package com.ss.android.ugc.live.core.ui.chatroom.event;

import com.ss.android.ugc.live.core.chatroom.model.Room;

/**
 * Posted on the EventBus between the live overlay and its room screen. Actions: 1 flashlight, 2 switch
 * camera, 3 refresh, 6 gift panel, 7 room ended, 9 new room (with it), 10 chat refused, 11 kicked out,
 * 12 digg colour known.
 */
public class ChatRoomEvent {
    public final int action;
    /**
     * Null unless the two-argument constructor was used.
     */
    private final Room room;

    public ChatRoomEvent(int action) {
        this(action, null);
    }

    public ChatRoomEvent(int action, Room room) {
        this.action = action;
        this.room = room;
    }

    public Room getRoom() {
        return room;
    }
}
