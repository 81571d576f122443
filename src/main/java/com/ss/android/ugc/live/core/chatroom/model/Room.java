package com.ss.android.ugc.live.core.chatroom.model;

/** A live room, as the live API sends it (read with JsonUtils.fromJson). */
public class Room {
    private long id;

    public long getId() {
        return id;
    }
}
