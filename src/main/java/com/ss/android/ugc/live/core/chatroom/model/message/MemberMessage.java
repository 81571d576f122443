/*
 * Member change read from the room server's JSON. MemberPresenter sends an entry that has a user
 * to onMemberEnter and everything else to onMemberChanged, and RoomPresenter also forwards it to
 * its own view.
 */
package com.ss.android.ugc.live.core.chatroom.model.message;

import com.ss.android.ugc.live.core.user.model.User;

/**
 * A change among the room's members, with the member count after it. Actions: 1 enter, 2 leave, 3 and 9
 * silenced, 4 and 10 unsilenced, 5 made admin, 6 admin removed, 7 kicked out.
 */
public class MemberMessage extends BaseMessage {
    /**
     * Only the enter action has a constant; it is the one MemberPresenter tests for.
     */
    public static final int ACTION_ENTER = 1;

    private int action;
    private int count;
    private User user;
    private int isTopUser;
    private int topUserNo;
    private boolean setToAdmin;

    public MemberMessage() {
        super(MessageType.MEMBER);
    }

    public int getAction() {
        return action;
    }

    public int getCount() {
        return count;
    }

    public User getUser() {
        return user;
    }

    public int getIsTopUser() {
        return isTopUser;
    }

    public int getTopUserNo() {
        return topUserNo;
    }

    public boolean isSetToAdmin() {
        return setToAdmin;
    }
}
