/*
 * Callbacks for a viewer list: the loaded users or the exception that stopped the load, plus a
 * separate count update.
 */
package com.ss.android.ugc.live.core.chatroom.view;

import com.ss.android.ugc.live.core.user.model.User;

import java.util.List;

/** Shows who is watching the room and how many. */
public interface IOnlineUserView {
    void onOnlineUsersLoaded(List<User> users);

    void onOnlineUsersFailed(Exception e);

    void updateOnlineCount(int count);
}
