/*
 * Base for feed events: handle records which activity consumed the event, and isHandled is true
 * once a non-null activity has been recorded.
 */
package com.ss.android.essay.base.event;

import android.app.Activity;

/** An event for the feed lists, posted on the event bus; the list that acts on it calls handle. */
public class FeedEvent {
    private Activity handledBy;

    /** Marks the event as handled by the list on the given screen. */
    public void handle(Activity activity) {
        handledBy = activity;
    }

    public boolean isHandled() {
        return handledBy != null;
    }
}
