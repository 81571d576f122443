package com.ss.android.essay.base.followfans.data;

/** The user's new follow, like and message counts, shown as badges. */
public class FollowFansInfo {
    public int followCount;
    public int likeCount;
    public int messageCount;
}
