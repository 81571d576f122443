/*
 * Wraps an essay, or a row the list draws itself, as one cell of a feed list, paired with the
 * FeedItemExtra its list supplied. The constructors settle cellType and the key. equals and
 * hashCode make the key the identity, so two cells with the same key compare equal in lists and
 * hash sets. The getters from getValueInt onward read straight through to extra.
 */
package com.ss.android.essay.base.feed.data;

import com.ss.android.sdk.model.Comment;

/**
 * One cell of a feed: an essay (cellType 1), an ad (5), a comment with its essay (2), a poll (9), a
 * live room (8), or a row of the list itself: the "read up to here" marker (0) and the login guide
 * (1001); under a key unique in its list, with what the list adds to it. Two items with a key are
 * equal when their keys are; an item without a key is only equal to itself.
 */
public class EssayItem {
    public final String key;
    public Essay essay;
    public final int cellType;
    public final Comment comment;
    public FeedItemExtra extra;

    /** A row of the list itself (the login guide): no essay, no key. */
    public EssayItem(int cellType) {
        // An empty key makes equals and hashCode fall back to object identity, so several such
        // rows never count as one.
        this(cellType, "", null, null);
    }

    /** A row of the list itself (the "read up to here" marker) of the list with the given key. */
    public EssayItem(int cellType, int listKey) {
        // For cellType 0 and list key 7 the key is "list_7_0", so each list has one marker key per
        // cell type.
        this(cellType, "list_" + listKey + "_" + cellType, null, null);
    }

    public EssayItem(int cellType, String key, Essay essay, FeedItemExtra extra) {
        this.cellType = cellType;
        this.key = key;
        this.essay = essay;
        this.extra = extra;
        // cellType is taken as given here; these cells never carry a comment.
        this.comment = null;
    }

    public EssayItem(String key, Essay essay, FeedItemExtra extra) {
        this(key, essay, extra, null);
    }

    public EssayItem(String key, Essay essay, FeedItemExtra extra, Comment comment) {
        this.key = key;
        this.essay = essay;
        this.extra = extra;
        this.comment = comment;
        // The type is chosen in order: a comment wins, then an ad essay, else 1, which a null
        // essay without a comment also gets.
        if (comment != null) {
            cellType = 2;
        } else if (essay instanceof AdEssay) {
            cellType = 5;
        } else {
            cellType = 1;
        }
    }

    /** The time the list sorts by (seconds); 0 for the rows of the list itself. */
    public long getOnlineTime() {
        return extra == null ? 0 : extra.onlineTime;
    }

    public long getDisplayTime() {
        return extra == null ? 0 : extra.displayTime;
    }

    /**
     * This and the getters below read extra without a null check, so call them only on items built
     * with an extra.
     */
    public int getValueInt() {
        return extra.valueInt;
    }

    public String getValueStr() {
        return extra.valueStr;
    }

    public boolean isCategoryNameVisible() {
        return extra.categoryNameVisible;
    }

    public long getDongtaiUserId() {
        return extra.dongtaiUserId;
    }

    public boolean isAllowDislike() {
        return extra.allowDislike;
    }

    public String getDislikeReason() {
        return extra.dislikeReason;
    }

    public boolean isQuickComment() {
        return extra.quickComment;
    }

    public boolean isNeihanHot() {
        return extra.neihanHot;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // A null or empty key never matches, not even another item with the same empty key.
        return o instanceof EssayItem && key != null && !key.isEmpty() && key.equals(((EssayItem) o).key);
    }

    @Override
    public int hashCode() {
        // Agrees with equals: keyed items hash by key, keyless ones by identity.
        return key == null || key.isEmpty() ? System.identityHashCode(this) : key.hashCode();
    }
}
