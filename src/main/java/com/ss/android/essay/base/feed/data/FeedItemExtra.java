/*
 * Carries the per-list data of one feed cell, which EssayItem exposes through its getters. The
 * fields are package-private. parseJson fills only the dislike and display flags from a group's
 * JSON, and each other field is set through its setter by whatever builds the list. A field never
 * set keeps its Java default of 0, false or null.
 */
package com.ss.android.essay.base.feed.data;

import com.ss.android.common.JsonUtils;

import org.json.JSONObject;

/** What a feed list adds to an essay in that list: its times there and how the list shows it. */
public class FeedItemExtra {
    /**
     * The list's sort time; EssayItem.getOnlineTime reads it and gives 0 for items without an
     * extra.
     */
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
    /** The review state of one's own post (the user posts list) and its text. */
    int status;
    String statusDesc;
    /** The group a dongtai (activity) entry is about. */
    long groupId;
    /** Whether the cell is a poll. */
    boolean poll;

    /** Reads what a group of a list says about its place there. */
    public void parseJson(JSONObject json) {
        // Each call overwrites these four fields, each flag falling back to false when its key is
        // missing.
        allowDislike = JsonUtils.optBoolean(json, "allow_dislike", false);
        // A reason of any JSON type is kept as its text; an absent key resets dislikeReason to
        // null, replacing any value set before.
        Object reason = json.opt("dislike_reason");
        dislikeReason = reason == null ? null : reason.toString();
        quickComment = JsonUtils.optBoolean(json, "quick_comment", false);
        neihanHot = JsonUtils.optBoolean(json, "is_neihan_hot", false);
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setStatusDesc(String statusDesc) {
        this.statusDesc = statusDesc;
    }

    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }

    public void setPoll(boolean poll) {
        this.poll = poll;
    }

    /**
     * Setters are the only way code outside this package changes these fields; nothing checks
     * their values.
     */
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
