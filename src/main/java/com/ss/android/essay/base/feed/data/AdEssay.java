/*
 * Holds one ad from a feed as an Essay subclass, so list code can carry ads beside ordinary
 * essays. parseJson copies the ad's keys one by one into public fields. skipsCache returns true,
 * so cache logic that asks it leaves ads alone.
 */
package com.ss.android.essay.base.feed.data;

import com.ss.android.common.JsonUtils;

import org.json.JSONObject;

/** An ad shown as an essay in a feed, until adEndTime (seconds). */
public class AdEssay extends Essay {
    /**
     * The ad's own id from the "id" key, kept apart from itemId, which only the constructor sets.
     */
    public long adId;
    public String adOpenUrl;
    public String adDisplayInfo;
    public String adWebUrl;
    public String adDownloadUrl;
    public int adDisplayType;
    public int adDisplayImageWidth;
    public int adDisplayImageHeight;
    public String adPackageName;
    public String adSource;
    public String adDisplayImage;
    public String adType;
    public String adTrackUrl;
    public boolean adHideIfExists;
    public String adAuthorName;
    public String adAuthorAvatarUrl;
    public String adLabel;
    public String adGifImageUrl;
    public String adLogExtra;
    public long adEndTime;
    public String adButtonText;
    public String adPhoneNumber;
    public int adShowStyle;
    public String adDislikeReason;

    public AdEssay(long itemId) {
        super(itemId);
    }

    /** Reads an ad as a feed sends it. */
    @Override
    public void parseJson(JSONObject json) {
        // Does not call super.parseJson, so essay fields such as content, counts, user and images
        // keep their defaults for an ad. A missing string key reads as an empty string and a
        // missing number as 0, as org.json's opt methods return.
        adId = json.optLong("id");
        adOpenUrl = json.optString("open_url");
        adDisplayInfo = json.optString("display_info");
        adWebUrl = json.optString("web_url");
        adDownloadUrl = json.optString("download_url");
        adDisplayType = json.optInt("display_type");
        adDisplayImageWidth = json.optInt("display_image_width");
        adDisplayImageHeight = json.optInt("display_image_height");
        adPackageName = json.optString("package_name");
        adSource = json.optString("source");
        adDisplayImage = json.optString("display_image");
        adType = json.optString("type");
        adTrackUrl = json.optString("track_url");
        // An absent hide_if_exists leaves the flag false.
        adHideIfExists = JsonUtils.optBoolean(json, "hide_if_exists", false);
        adAuthorName = json.optString("author_name");
        adAuthorAvatarUrl = json.optString("author_avatar_url");
        adLabel = json.optString("label");
        adGifImageUrl = json.optString("gif_image_url");
        adLogExtra = json.optString("log_extra");
        adEndTime = json.optLong("end_time");
        adButtonText = json.optString("button_text");
        adPhoneNumber = json.optString("phone_number");
        adShowStyle = json.optInt("show_style");
        // opt keeps the value whatever its JSON type, so an object or array reason is stored as
        // its JSON text; an absent key gives null.
        Object reason = json.opt("dislike_reason");
        adDislikeReason = reason == null ? null : reason.toString();
    }

    public void setAdDislikeReason(String adDislikeReason) {
        this.adDislikeReason = adDislikeReason;
    }

    /** Ads are shown where the server puts them and are never merged with a cached copy. */
    @Override
    public boolean skipsCache() {
        return true;
    }
}
