/*
 * Gift event read from the room server's JSON; RoomPresenter hands it to the view unchanged, with
 * fromUser as the sender and the counts as the server sent them.
 */
package com.ss.android.ugc.live.core.chatroom.model.message;

import com.ss.android.ugc.live.core.user.model.User;

/** A gift sent in the room: who sent which gift, how many in a row, and the anchor's fan tickets after it. */
public class GiftMessage extends BaseMessage {
    private long giftId;
    private int repeatCount;
    private int fanTicketCount;
    private User fromUser;

    public GiftMessage() {
        super(MessageType.GIFT);
    }

    public long getGiftId() {
        return giftId;
    }

    public int getRepeatCount() {
        return repeatCount;
    }

    public int getFanTicketCount() {
        return fanTicketCount;
    }

    public User getFromUser() {
        return fromUser;
    }
}
