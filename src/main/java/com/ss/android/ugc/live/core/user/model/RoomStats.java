package com.ss.android.ugc.live.core.user.model;

/** A user's counts in one room: fan tickets given there. */
public class RoomStats {
    private long ticketCount;

    public long getTicketCount() {
        return ticketCount;
    }
}
