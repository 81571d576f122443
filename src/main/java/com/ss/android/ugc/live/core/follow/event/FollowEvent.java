/*
 * Immutable carrier of one FollowPair; FollowPresenter builds one after each successful follow or
 * unfollow and posts it for any subscriber.
 */
package com.ss.android.ugc.live.core.follow.event;

import com.ss.android.ugc.live.core.follow.model.FollowPair;

/** Posted on the EventBus when the viewer follows or unfollows someone. */
public class FollowEvent {
    private final FollowPair followPair;

    public FollowEvent(FollowPair followPair) {
        this.followPair = followPair;
    }

    public FollowPair getFollowPair() {
        return followPair;
    }
}
