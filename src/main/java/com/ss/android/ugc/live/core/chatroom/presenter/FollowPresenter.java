/*
 * Adapts the follow package's presenter to the chat room. This class is that presenter's
 * FollowView, and on each answer it passes only the follow status, or the exception, on to the
 * IFollowView.
 */
package com.ss.android.ugc.live.core.chatroom.presenter;

import com.ss.android.ugc.live.core.chatroom.view.IFollowView;
import com.ss.android.ugc.live.core.follow.model.FollowPair;
import com.ss.android.ugc.live.core.follow.presenter.FollowView;

/** Follows the room's anchor, through the live follow presenter; the view gets the new follow status. */
public class FollowPresenter implements FollowView {
    private final IFollowView view;
    /**
     * Named in full because it shares this class's simple name.
     */
    private final com.ss.android.ugc.live.core.follow.presenter.FollowPresenter presenter;

    public FollowPresenter(IFollowView view) {
        this.view = view;
        this.presenter = new com.ss.android.ugc.live.core.follow.presenter.FollowPresenter(this);
    }

    public void follow(long userId) {
        presenter.follow(userId);
    }

    @Override
    public void onFollowChanged(FollowPair pair) {
        // Only the status of the pair reaches the room view.
        view.onFollowResult(pair.getFollowStatus());
    }

    @Override
    public void onFollowError(Exception e) {
        view.onFollowFailed(e);
    }
}
