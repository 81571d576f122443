/*
 * Mutable state passed between a feed list and whatever saves and restores it. Every field is
 * public, and nothing here checks the values.
 */
package com.ss.android.essay.base.feed.data;

import java.util.List;

/**
 * Where a feed list was left, and its paging state: the index of the item at the top, the items, the
 * newest time when the "N new" count was asked, that count and its tip, when a tip was last shown, and
 * whether more items are stored locally (hasMore) or on the server (hasMoreRemote); a new list may have
 * both.
 */
public class ListPosition {
    public int position;
    public List<EssayItem> items;
    public long topTime;
    public int newCount;
    public String refreshTip;
    public long lastTipTime;
    /** The list came from the local cache: the next refresh asks for the whole feed again. */
    public boolean needFullRefresh;
    /**
     * Both start true, so a fresh position lets the list try to load more pages.
     */
    public boolean hasMore = true;
    public boolean hasMoreRemote = true;
}
