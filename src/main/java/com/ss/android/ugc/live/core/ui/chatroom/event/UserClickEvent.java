/*
 * Immutable wrapper of the tapped User; MessageAdapter posts one when a chat line with a known
 * writer is tapped.
 */
package com.ss.android.ugc.live.core.ui.chatroom.event;

import com.ss.android.ugc.live.core.user.model.User;

/** Posted on the EventBus when a user is tapped in the live room (head, viewers, chat). */
public class UserClickEvent {
    private final User user;

    public UserClickEvent(User user) {
        this.user = user;
    }

    public User getUser() {
        return user;
    }
}
