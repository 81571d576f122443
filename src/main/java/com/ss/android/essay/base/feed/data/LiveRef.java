/*
 * A feed row of cell type 8 that carries a live Room. The room and the other values are set after
 * construction through setters, and only the room can be read back.
 */
package com.ss.android.essay.base.feed.data;

import com.ss.android.ugc.live.core.chatroom.model.Room;

/** A live room shown as a cell of a feed (item type 8). */
public class LiveRef extends EssayItem {

    /** The part of the app the room was put in. */
    public enum PartType {
        MIX
    }

    private int refType;
    private PartType partType;
    private Room room;

    public LiveRef() {
        // Fixes the type at 8. The other three arguments are passed as empty or null.
        super(8, "", null, null);
    }

    public void setRefType(int refType) {
        this.refType = refType;
    }

    public void setPartType(PartType partType) {
        this.partType = partType;
    }

    public void setRoom(Room room) {
        this.room = room;
    }

    public Room getRoom() {
        return room;
    }
}
