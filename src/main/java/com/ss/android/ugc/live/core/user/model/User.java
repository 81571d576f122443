/*
 * A plain data holder for a user: identity, profile text, avatar thumb, flags and counts, plus
 * nested UserStats and the per-room RoomAttrs, SelfAttrs and RoomStats. Only id, nickname, avatar
 * thumb, follow status and the three room parts have setters; every other field is read-only here.
 * UserManager.getCurUser builds one from the session with just id, nickname and thumb, so on such
 * a user the remaining fields keep the Java defaults of 0, false and null.
 */
package com.ss.android.ugc.live.core.user.model;

import com.ss.android.ugc.live.core.image.ImageModel;

/** A user of the live rooms, as the live API sends it; room attrs, self attrs and room stats come with a room. */
public class User {
    private long id;
    private String nickname;
    private String signature;
    private ImageModel avatarThumb;
    private boolean verified;
    private int fanTicketCount;
    /**
     * The only counter with a setter, so it can be changed locally without a new User.
     */
    private int followStatus;
    private int topVipNo;
    private long diamondCount;
    /**
     * This is null on a user built from the session by UserManager, so callers must check it
     * before reading counts.
     */
    private UserStats stats;
    private RoomAttrs roomAttrs;
    private SelfAttrs selfAttrs;
    private RoomStats roomStats;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    /**
     * The accessors are named NickName but read and write the field nickname.
     */
    public String getNickName() {
        return nickname;
    }

    public void setNickName(String nickname) {
        this.nickname = nickname;
    }

    public String getSignature() {
        return signature;
    }

    public ImageModel getAvatarThumb() {
        return avatarThumb;
    }

    public void setAvatarThumb(ImageModel avatarThumb) {
        this.avatarThumb = avatarThumb;
    }

    public boolean isVerified() {
        return verified;
    }

    public int getFanTicketCount() {
        return fanTicketCount;
    }

    public int getFollowStatus() {
        return followStatus;
    }

    public void setFollowStatus(int followStatus) {
        this.followStatus = followStatus;
    }

    public int getTopVipNo() {
        return topVipNo;
    }

    /** The diamonds in the user's wallet; the live API sends it for the current user only. */
    public long getDiamondCount() {
        return diamondCount;
    }

    public UserStats getStats() {
        return stats;
    }

    public RoomAttrs getRoomAttrs() {
        return roomAttrs;
    }

    public void setRoomAttrs(RoomAttrs roomAttrs) {
        this.roomAttrs = roomAttrs;
    }

    public SelfAttrs getSelfAttrs() {
        return selfAttrs;
    }

    public void setSelfAttrs(SelfAttrs selfAttrs) {
        this.selfAttrs = selfAttrs;
    }

    public RoomStats getRoomStats() {
        return roomStats;
    }

    public void setRoomStats(RoomStats roomStats) {
        this.roomStats = roomStats;
    }
}
