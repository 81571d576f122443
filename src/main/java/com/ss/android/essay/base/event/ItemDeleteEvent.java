/*
 * Feed event carrying the deleted item; as a FeedEvent it can be marked handled.
 */
package com.ss.android.essay.base.event;

import com.ss.android.essay.base.feed.data.EssayItem;

/** An item was deleted: the feed lists drop it. */
public class ItemDeleteEvent extends FeedEvent {
    public final EssayItem item;

    public ItemDeleteEvent(EssayItem item) {
        this.item = item;
    }
}
