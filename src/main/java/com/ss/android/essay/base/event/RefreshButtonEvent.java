/*
 * Immutable request: true asks for the refresh button to be hidden, false for it to be shown.
 */
package com.ss.android.essay.base.event;

/** Asks the main screen to hide or show its refresh button. */
public class RefreshButtonEvent {
    private final boolean hidden;

    public RefreshButtonEvent(boolean hidden) {
        this.hidden = hidden;
    }

    public boolean isHidden() {
        return hidden;
    }
}
