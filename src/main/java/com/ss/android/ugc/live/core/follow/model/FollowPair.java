/*
 * Immutable value pairing a user id with a follow status number; FollowPresenter fills the status
 * from the reply's follow_status field.
 */
package com.ss.android.ugc.live.core.follow.model;

/** A user and the viewer's follow status toward them: 0 not followed, 1 followed, 2 following each other. */
public class FollowPair {
    private final long userId;
    private final int followStatus;

    public FollowPair(long userId, int followStatus) {
        this.userId = userId;
        this.followStatus = followStatus;
    }

    public long getUserId() {
        return userId;
    }

    public int getFollowStatus() {
        return followStatus;
    }
}
