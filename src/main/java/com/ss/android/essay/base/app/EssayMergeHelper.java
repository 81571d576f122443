/*
 * Removes duplicate keys from feed item lists and makes items with the same key share one Essay
 * object held in a weak-value cache. When an essay arrives again, mergeEssay folds its counts and
 * the user's actions into the cached object, and the item is pointed at that object.
 */
package com.ss.android.essay.base.app;

import com.ss.android.common.util.WeakValueMap;
import com.ss.android.essay.base.feed.data.Essay;
import com.ss.android.essay.base.feed.data.EssayItem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Merges feed items and essays so each essay is held once, with its newest counts and the user's actions. */
class EssayMergeHelper {

    /** The items of list, then those of otherList whose key is not in list yet. */
    static List<EssayItem> mergeLists(List<EssayItem> list, List<EssayItem> otherList) {
        List<EssayItem> result = new ArrayList<>();
        Set<String> keys = new HashSet<>();
        // Every item of list is kept, even two that share a key, and their keys seed the set.
        for (EssayItem item : list) {
            result.add(item);
            keys.add(item.key);
        }
        for (EssayItem item : otherList) {
            // add returns false for a key already seen, so the first occurrence wins: list keys
            // [a, b] and otherList keys [b, c] give [a, b, c], keeping list's b.
            if (keys.add(item.key)) {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * Points each item at the cached copy of its essay, merged with the item's newer data; an essay not
     * cached yet becomes the cached copy. Essays that skip the cache, and items without an essay (live rooms), pass through.
     */
    static List<EssayItem> mergeWithCache(WeakValueMap<String, Essay> cache, List<EssayItem> list) {
        List<EssayItem> result = new ArrayList<>(list.size());
        for (EssayItem item : list) {
            Essay essay = item.essay;
            if (essay != null && !essay.skipsCache()) {
                Essay cached = cache.get(item.key);
                if (cached == null) {
                    // On first sight the item's own essay becomes the cached copy, so later items
                    // with this key share this object.
                    cache.put(item.key, essay);
                } else {
                    mergeEssay(cached, essay);
                    // The item now holds the shared object, which carries the merged counts.
                    item.essay = cached;
                }
            }
            result.add(item);
        }
        return result;
    }

    /**
     * Copies source's counts and the user's actions into target. As in the database cache, a digg or bury
     * once made stays made and their counts never go down.
     */
    static void mergeEssay(Essay target, Essay source) {
        // There is nothing to merge when either side is missing or both are the same object.
        if (target == null || source == null || target == source) {
            return;
        }
        // Example: target has 10 diggs and source has 8, so the result is 10; a userDigg that is
        // already true stays true even if source says false.
        target.diggCount = Math.max(target.diggCount, source.diggCount);
        target.buryCount = Math.max(target.buryCount, source.buryCount);
        target.userDigg = target.userDigg || source.userDigg;
        target.userBury = target.userBury || source.userBury;
        // The remaining counts and the repin state take source's values as they are, so these can
        // go down or be undone.
        target.repinCount = source.repinCount;
        target.userRepin = source.userRepin;
        target.userRepinTime = source.userRepinTime;
        target.commentCount = source.commentCount;
        target.playTimes = source.playTimes;
        target.setShareCount(source.getShareCount());
        target.statsTimestamp = source.statsTimestamp;
    }
}
