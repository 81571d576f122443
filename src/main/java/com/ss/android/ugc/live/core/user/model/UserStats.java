package com.ss.android.ugc.live.core.user.model;

/** A user's counts: diamonds given away, following and fans. */
public class UserStats {
    /**
     * Read-only counts with no setters here. The consumed-diamond total is a long, while the
     * following and follower counts are ints; all start at 0.
     */
    private long diamondConsumedCount;
    private int followingCount;
    private int followerCount;

    public long getDiamondConsumedCount() {
        return diamondConsumedCount;
    }

    public int getFollowingCount() {
        return followingCount;
    }

    public int getFollowerCount() {
        return followerCount;
    }
}
