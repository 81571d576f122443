/*
 * Parses one suggested user from JSON. An entry without a positive user_id gives null, and a
 * missing string field falls back to optString's default.
 */
package com.ss.android.essay.base.feed.data;

import com.ss.android.common.JsonUtils;

import org.json.JSONObject;

/** A user a feed card recommends following. */
public class RecommendUser {
    public long userId;
    public String name;
    public String avatarUrl;
    public String description;
    public boolean isFollowing;

    /** Null when the JSON names no user. */
    public static RecommendUser fromJson(JSONObject json) {
        // optLong reads 0 when user_id is absent, so that case returns null as well.
        if (json == null || json.optLong("user_id") <= 0) {
            return null;
        }
        RecommendUser user = new RecommendUser();
        user.userId = json.optLong("user_id");
        user.name = json.optString("name");
        user.avatarUrl = json.optString("avatar_url");
        user.description = json.optString("description");
        // false is passed as the value to use when the flag is missing.
        user.isFollowing = JsonUtils.optBoolean(json, "is_following", false);
        return user;
    }
}
