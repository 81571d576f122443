/*
 * Plain holder of a room's id, owner, viewer count, and stream and share addresses, read by
 * ChatRoomManager.queryRoom. setOwner is the only setter, so the owner can be replaced after
 * reading while the rest stays as the API sent it.
 */
package com.ss.android.ugc.live.core.chatroom.model;

import com.ss.android.ugc.live.core.user.model.User;

/** A live room, as the live API sends it (read with JsonUtils.fromJson). */
public class Room {
    private long id;
    private User owner;
    private int userCount;
    private String streamUrl;
    private String shareUrl;

    public long getId() {
        return id;
    }

    public User getOwner() {
        return owner;
    }

    public void setOwner(User owner) {
        this.owner = owner;
    }

    public int getUserCount() {
        return userCount;
    }

    /** The address the room's stream plays from. */
    public String getStreamUrl() {
        return streamUrl;
    }

    public String getShareUrl() {
        return shareUrl;
    }
}
