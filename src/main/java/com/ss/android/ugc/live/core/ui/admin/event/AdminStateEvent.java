/*
 * Immutable user id and admin flag; AdminDialog posts one after a successful change, with the flag
 * true for an add.
 */
package com.ss.android.ugc.live.core.ui.admin.event;

/** Posted on the EventBus when a user is made a room admin or stops being one. */
public class AdminStateEvent {
    private final long userId;
    private final boolean admin;

    public AdminStateEvent(long userId, boolean admin) {
        this.userId = userId;
        this.admin = admin;
    }

    public long getUserId() {
        return userId;
    }

    public boolean isAdmin() {
        return admin;
    }
}
