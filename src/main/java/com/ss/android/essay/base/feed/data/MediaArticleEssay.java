/*
 * An Essay whose itemType is set to ItemType.ARTICLE after the Essay constructor has run,
 * replacing whatever that constructor set.
 */
package com.ss.android.essay.base.feed.data;

import com.ss.android.sdk.ItemType;

/** An article (not an essay) shown in a feed as a simple article; it stays out of the essay table. */
public class MediaArticleEssay extends Essay {

    public MediaArticleEssay(long itemId) {
        super(itemId);
        this.itemType = ItemType.ARTICLE;
    }
}
