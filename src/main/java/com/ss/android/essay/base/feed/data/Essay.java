package com.ss.android.essay.base.feed.data;

import com.ss.android.essay.base.activity.model.ActivityInfo;
import com.ss.android.newmedia.data.ImageInfo;
import com.ss.android.sdk.ItemType;
import com.ss.android.sdk.SpipeItem;

import org.json.JSONObject;

/**
 * An essay: a joke, pictures or a video, with its counts, the user's actions on it and the JSON of its
 * parts as the essay_meta table stores them.
 */
public class Essay extends SpipeItem {
    public long itemId;
    public String tag;
    public long categoryId;
    public int level;
    public long behotTime;
    public String shareUrl;
    public int diggCount;
    public int buryCount;
    public int repinCount;
    public boolean userDigg;
    public boolean userBury;
    public boolean userRepin;
    public long userRepinTime;
    public long statsTimestamp;
    public String content;
    public boolean hasHotComments;
    public int label;
    public boolean isGif;
    public String userJson;
    public String largeImageJson;
    public String middleImageJson;
    public ImageInfo largeImage;
    public ImageInfo middleImage;
    public ActivityInfo activity;
    public String activityStr;
    public boolean isVideo;
    public String videoUrl;
    public boolean canShare;
    public int playTimes;
    public int videoDuration;
    public String video360pJson;
    public String video480pJson;
    public String video720pJson;
    public ImageInfo video360p;
    public ImageInfo video480p;
    public ImageInfo video720p;
    public boolean isAnonymous;
    public String categoryName;
    public boolean isMultiImage;
    public boolean isStaff;
    public int showCounts;
    public String neihanHotUrl;
    public String neihanHotUrlLabel;
    /** The user's pending actions on this essay, carried over when a fresh copy replaces a cached one. */
    public int userActionState;
    private String godCommentsJson;
    private String thumbImageListJson;
    private String largeImageListJson;
    private String auditTagListJson;
    private String predictTagListJson;
    private int shareCount;

    public Essay(long itemId) {
        this.itemId = itemId;
        this.groupId = itemId;
        this.itemType = ItemType.ESSAY;
    }

    /** The key of this essay in lists and caches. */
    public String getKey() {
        return String.valueOf(itemId);
    }

    /** Whether this essay stays out of the shared essay cache. */
    public boolean skipsCache() {
        return false;
    }

    public void parseUser(JSONObject json) {
        userJson = json.toString();
    }

    /** Reads an image; its JSON is kept as the large or the middle image's. */
    public ImageInfo parseImage(JSONObject json, boolean needSize, boolean large) {
        if (large) {
            largeImageJson = json.toString();
        } else {
            middleImageJson = json.toString();
        }
        return ImageInfo.fromJson(json, needSize);
    }

    /** Reads one quality of the video: its uri, URLs and size. */
    public ImageInfo parseVideo(JSONObject json) {
        return ImageInfo.fromJson(json, false);
    }

    public ActivityInfo parseActivity(JSONObject json) {
        activityStr = json.toString();
        ActivityInfo info = new ActivityInfo(json.optLong("id"));
        info.parseJson(json);
        return info;
    }

    public String getGodCommentsJson() {
        return godCommentsJson;
    }

    public void setGodComments(String json) {
        godCommentsJson = json;
    }

    public String getThumbImageListJson() {
        return thumbImageListJson;
    }

    public String getLargeImageListJson() {
        return largeImageListJson;
    }

    public void setImageLists(String thumbJson, String largeJson) {
        thumbImageListJson = thumbJson;
        largeImageListJson = largeJson;
    }

    public String getAuditTagListJson() {
        return auditTagListJson;
    }

    public void setAuditTagList(String json) {
        auditTagListJson = json;
    }

    public String getPredictTagListJson() {
        return predictTagListJson;
    }

    public void setPredictTagList(String json) {
        predictTagListJson = json;
    }

    public int getShareCount() {
        return shareCount;
    }

    public void setShareCount(int shareCount) {
        this.shareCount = shareCount;
    }
}
