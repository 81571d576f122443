/*
 * An Essay subtype that adds nothing beyond its own type to the item id.
 */
package com.ss.android.essay.base.feed.data;

/** An essay that a feed shows as a group card (item type 7). */
public class GroupEssay extends Essay {

    public GroupEssay(long itemId) {
        super(itemId);
    }
}
