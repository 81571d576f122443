/*
 * Models one comment filled from JSON by parseJson. Identity rests on id alone, so lists and sets
 * treat a refreshed copy of a comment as the same element.
 */
package com.ss.android.sdk.model;

import com.ss.android.sdk.app.SessionManager;

import org.json.JSONObject;

/**
 * A comment on an item, as the comment API sends it and the comment table stores it. Two comments
 * are equal when their ids are.
 */
public class Comment {
    public long id;
    public long groupId;
    public String text;
    public long userId;
    public String userName;
    public String avatarUrl;
    public String userProfileUrl;
    public boolean userVerified;
    public int diggCount;
    public int buryCount;
    public boolean userDigg;
    public boolean userBury;
    /** Seconds since the epoch. */
    public long createTime;
    public int status;
    /** 5 marks a hot comment. */
    public int commentType;

    /**
     * Every field is overwritten, with missing keys giving 0, false or an empty string. Reusing an
     * object therefore clears stale values instead of keeping them.
     */
    public void parseJson(JSONObject json) {
        id = json.optLong("id");
        groupId = json.optLong("group_id");
        text = json.optString("text");
        userId = json.optLong("user_id");
        userName = json.optString("user_name");
        avatarUrl = json.optString("avatar_url");
        userProfileUrl = json.optString("user_profile_url");
        userVerified = json.optBoolean("user_verified");
        diggCount = json.optInt("digg_count");
        buryCount = json.optInt("bury_count");
        userDigg = json.optBoolean("user_digg");
        userBury = json.optBoolean("user_bury");
        createTime = json.optLong("create_time");
        status = json.optInt("status");
        commentType = json.optInt("comment_type");
    }

    /**
     * The text a repost of this comment starts with: "//@name:text".
     */
    public String getRepostContent(SessionManager session) {
        // Example: userName u and text t give "//@u:t". A null userName or text is concatenated as
        // "null".
        return "//@" + userName + ":" + text;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Comment && ((Comment) o).id == id;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into 32 bits the same way Long.hashCode does. It agrees with equals
        // because both use only id.
        return (int) (id ^ (id >>> 32));
    }
}
