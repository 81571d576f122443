package com.ss.android.essay.base.feed.data;

import com.ss.android.sdk.model.Comment;

/**
 * One cell of a feed: an essay (cellType 1), an ad (5) or a comment with its essay (2), under a key
 * unique in its list, with what the list adds to it.
 */
public class EssayItem {
    public final String key;
    public Essay essay;
    public final int cellType;
    public final Comment comment;
    private final FeedItemExtra extra;

    public EssayItem(String key, Essay essay, FeedItemExtra extra) {
        this(key, essay, extra, null);
    }

    public EssayItem(String key, Essay essay, FeedItemExtra extra, Comment comment) {
        this.key = key;
        this.essay = essay;
        this.extra = extra;
        this.comment = comment;
        if (comment != null) {
            cellType = 2;
        } else if (essay instanceof AdEssay) {
            cellType = 5;
        } else {
            cellType = 1;
        }
    }

    public long getOnlineTime() {
        return extra.onlineTime;
    }

    public long getDisplayTime() {
        return extra.displayTime;
    }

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
}
