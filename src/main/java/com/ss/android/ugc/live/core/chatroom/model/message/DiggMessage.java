/*
 * One digg in the room, with its colour, duration and sender; RoomPresenter forwards it to the
 * view as it is.
 */
package com.ss.android.ugc.live.core.chatroom.model.message;

import com.ss.android.ugc.live.core.user.manager.UserManager;
import com.ss.android.ugc.live.core.user.model.User;

/** A digg (like) in the room, drawn in its colour for its duration. */
public class DiggMessage extends BaseMessage {
    private int color;
    private int duration;
    private User user;

    public DiggMessage() {
        super(MessageType.DIGG);
    }

    public int getColor() {
        return color;
    }

    public int getDuration() {
        return duration;
    }

    /** Whether the current user sent it. */
    public boolean isCurUser() {
        // A digg without a user never counts as the current user's.
        return user != null && user.getId() == UserManager.getInstance().getCurUserId();
    }
}
