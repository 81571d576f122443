package com.ss.android.essay.base.feed.data;

/** What a feed list adds to an essay in that list: its times there and how the list shows it. */
public class FeedItemExtra {
    long onlineTime;
    long displayTime;
    int valueInt;
    String valueStr;
    boolean categoryNameVisible;
    long dongtaiUserId;
    boolean allowDislike;
    String dislikeReason;
    boolean quickComment;
    boolean neihanHot;
    /** 1 for an essay, 2 for an ad (the list_item_type column). */
    int itemType;

    public void setOnlineTime(long onlineTime) {
        this.onlineTime = onlineTime;
    }

    public void setDisplayTime(long displayTime) {
        this.displayTime = displayTime;
    }

    public void setValueInt(int valueInt) {
        this.valueInt = valueInt;
    }

    public void setValueStr(String valueStr) {
        this.valueStr = valueStr;
    }

    public void setCategoryNameVisible(boolean categoryNameVisible) {
        this.categoryNameVisible = categoryNameVisible;
    }

    public void setAllowDislike(boolean allowDislike) {
        this.allowDislike = allowDislike;
    }

    public void setDislikeReason(String dislikeReason) {
        this.dislikeReason = dislikeReason;
    }

    public void setQuickComment(boolean quickComment) {
        this.quickComment = quickComment;
    }

    public void setNeihanHot(boolean neihanHot) {
        this.neihanHot = neihanHot;
    }

    public void setItemType(int itemType) {
        this.itemType = itemType;
    }
}
