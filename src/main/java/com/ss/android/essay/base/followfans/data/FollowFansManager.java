/*
 * A process-wide singleton, created eagerly, that holds one FollowFansInfo which screens share and
 * listen to.
 */
package com.ss.android.essay.base.followfans.data;

/** Keeps the user's follow and fans counts in memory between screens. */
public class FollowFansManager {
    private static final FollowFansManager INSTANCE = new FollowFansManager();

    private final FollowFansInfo info = new FollowFansInfo();

    public static FollowFansManager getInstance() {
        return INSTANCE;
    }

    public FollowFansInfo getInfo() {
        return info;
    }

    /**
     * Drops the counts held (after a logout, or when the followed users' feed cache is dropped); the
     * info object and its listeners stay.
     */
    public synchronized void clear() {
        // The fields are reset directly, and the listeners are told once at the end rather than
        // once per field.
        info.followCount = 0;
        info.likeCount = 0;
        info.messageCount = 0;
        info.showDot = false;
        info.setPrimaryUnread(0);
        info.setSecondaryUnread(0);
        info.notifyChanged();
    }
}
