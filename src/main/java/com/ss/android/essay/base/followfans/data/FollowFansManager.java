package com.ss.android.essay.base.followfans.data;

/** Keeps the user's follow and fans counts in memory between screens. */
public class FollowFansManager {
    private static final FollowFansManager INSTANCE = new FollowFansManager();

    private FollowFansInfo info = new FollowFansInfo();

    public static FollowFansManager getInstance() {
        return INSTANCE;
    }

    /** Drops the counts held (after a logout, or when the followed users' feed cache is dropped). */
    public synchronized void clear() {
        info = new FollowFansInfo();
    }
}
