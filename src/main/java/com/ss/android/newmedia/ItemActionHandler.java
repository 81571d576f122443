/*
 * Keeps the ads in memory under one lock: single ads in a map by id, plus one ad list and one
 * cover list that replace each other wholesale. Getters return copies, so callers can't change
 * what is stored. Subclasses supply only onItemAction.
 */
package com.ss.android.newmedia;

import com.ss.android.newmedia.app.AdCoverItem;
import com.ss.android.sdk.app.AdItem;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An item handler that keeps the ads (by id, plus the ad list and the ad cover list); the item actions are
 * left to the app's handler.
 */
public abstract class ItemActionHandler implements ItemHandler {
    /**
     * Keyed by ad id; adding an ad whose id is already present replaces the earlier one but keeps
     * its place in the order.
     */
    private final Map<Long, AdItemInfo> ads = new LinkedHashMap<>();
    private final List<AdItem> adList = new ArrayList<>();
    private final List<AdCoverItem> adCoverList = new ArrayList<>();

    @Override
    public synchronized void addAd(AdItemInfo ad) {
        if (ad != null) {
            ads.put(ad.id, ad);
        }
    }

    @Override
    public synchronized void removeAd(AdItemInfo ad) {
        if (ad != null) {
            ads.remove(ad.id);
        }
    }

    @Override
    public synchronized AdItemInfo getAd(long id) {
        return ads.get(id);
    }

    /** The first {@code size} ads (all when size is 0 or less); every item gets the same list. */
    @Override
    public synchronized List<AdItem> getAdList(long id, int size) {
        return head(adList, size);
    }

    @Override
    public synchronized void setAdList(List<AdItem> list) {
        // The old list is cleared even when list is null, so null empties it; the items are
        // copied, so later changes to the caller's list do not show here.
        adList.clear();
        if (list != null) {
            adList.addAll(list);
        }
    }

    /** The first {@code size} ad covers (all when size is 0 or less); every item gets the same list. */
    @Override
    public synchronized List<AdCoverItem> getAdCoverList(long id, int size) {
        return head(adCoverList, size);
    }

    @Override
    public synchronized void setAdCoverList(List<AdCoverItem> list) {
        adCoverList.clear();
        if (list != null) {
            adCoverList.addAll(list);
        }
    }

    private static <T> List<T> head(List<T> list, int size) {
        // With 5 items, size 3 gives the first 3, size 10 gives all 5, and size 0 gives all 5.
        int count = size <= 0 ? list.size() : Math.min(size, list.size());
        // subList is only a view of the stored list, so it is copied; the caller can then change
        // the result, and no later set call changes it.
        return new ArrayList<>(list.subList(0, count));
    }
}
