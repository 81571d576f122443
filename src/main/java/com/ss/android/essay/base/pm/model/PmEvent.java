package com.ss.android.essay.base.pm.model;

/** Something the private-message manager should know: type 4 = the server hinted at a new message. */
public class PmEvent {
    public int type;
    /** Who sent the event (60: a feed reply). */
    public int source;
    /** The manager's cursor when the event was made. */
    public long msgCursor;
}
