/*
 * Reports how a follow went: the resulting status number, or the exception that stopped it.
 */
package com.ss.android.ugc.live.core.chatroom.view;

/** Hears how following the room's anchor went. */
public interface IFollowView {
    void onFollowResult(int followStatus);

    void onFollowFailed(Exception e);
}
