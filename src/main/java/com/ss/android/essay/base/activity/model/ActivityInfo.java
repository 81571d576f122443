/*
 * Holds an activity's fields, which parseJson fills from server JSON. It hands the banner to
 * ImageInfo.fromJson and the creator to parseCreator, and keeps each nested object's raw JSON
 * text. The id is fixed at construction and is the key ActivityCache uses.
 */
package com.ss.android.essay.base.activity.model;

import com.ss.android.newmedia.data.ImageInfo;

import org.json.JSONObject;

/** A topic activity essays can join: its text, banner, creator, counts and time span (seconds). */
public class ActivityInfo {
    public final long itemId;
    public String title;
    public String content;
    public int categoryId;
    public String bannerJson;
    public ImageInfo banner;
    public String shareUrl;
    public String creatorJson;
    public long creatorId;
    public String creatorName;
    public String creatorAvatar;
    public int userCount;
    public int contentCount;
    public int status;
    public long startTime;
    public long endTime;

    public ActivityInfo(long itemId) {
        this.itemId = itemId;
    }

    /** Reads the fields of the server's activity object. */
    public void parseJson(JSONObject json) {
        // optString and optInt give empty strings and zeros for missing keys, so a parse
        // overwrites every plain field.
        title = json.optString("title");
        content = json.optString("content");
        categoryId = json.optInt("category_id");
        JSONObject bannerObject = json.optJSONObject("banner");
        // A missing banner or creator object leaves the earlier banner or creator fields as they
        // were.
        if (bannerObject != null) {
            bannerJson = bannerObject.toString();
            banner = parseBanner(bannerObject);
        }
        shareUrl = json.optString("share_url");
        JSONObject creator = json.optJSONObject("creator");
        if (creator != null) {
            creatorJson = creator.toString();
            parseCreator(creator);
        }
        userCount = json.optInt("user_count");
        contentCount = json.optInt("content_count");
        status = json.optInt("status");
        startTime = json.optLong("start_time");
        endTime = json.optLong("end_time");
    }

    /**
     * Public and non-final, so a subclass can parse banners differently.
     */
    public ImageInfo parseBanner(JSONObject json) {
        return ImageInfo.fromJson(json, false);
    }

    public void parseCreator(JSONObject json) {
        creatorId = json.optLong("user_id");
        creatorName = json.optString("name");
        creatorAvatar = json.optString("avatar_url");
    }
}
