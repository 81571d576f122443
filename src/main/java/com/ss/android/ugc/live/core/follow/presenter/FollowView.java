/*
 * Two callbacks that FollowPresenter calls on the main thread: the new FollowPair, or the failure.
 */
package com.ss.android.ugc.live.core.follow.presenter;

import com.ss.android.ugc.live.core.follow.model.FollowPair;

/** Hears how a follow or unfollow went. */
public interface FollowView {
    void onFollowChanged(FollowPair followPair);

    void onFollowError(Exception e);
}
