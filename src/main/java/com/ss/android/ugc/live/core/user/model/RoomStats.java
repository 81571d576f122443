/*
 * Holds a single ticketCount field and has no accessors in this class.
 */
package com.ss.android.ugc.live.core.user.model;

/** A user's counts in one room (fan tickets given there), carried along with the user. */
public class RoomStats {
    private long ticketCount;
}
