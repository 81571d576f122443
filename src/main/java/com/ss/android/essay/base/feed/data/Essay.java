/*
 * Models one feed essay read from the feed API. parseJson fills the scalar fields and hands the
 * user, large image, middle image and activity objects to parseUser, parseImage and parseActivity,
 * each of which also keeps the object's raw JSON text. Those raw strings, with the image lists,
 * tag lists and god comments, sit beside the parsed objects that are used for display.
 * setGodComments rebuilds the comments list from stored JSON text. The constructor ties itemId,
 * groupId and the item type together, so every essay starts from its id.
 */
package com.ss.android.essay.base.feed.data;

import com.ss.android.common.JsonUtils;
import com.ss.android.common.util.StringUtils;
import com.ss.android.essay.base.activity.model.ActivityInfo;
import com.ss.android.newmedia.data.ImageInfo;
import com.ss.android.sdk.ItemType;
import com.ss.android.sdk.SpipeItem;
import com.ss.android.sdk.model.Comment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * An essay: a joke, pictures or a video, with its counts, the user's actions on it and the JSON of its
 * parts as the essay_meta table stores them.
 */
public class Essay extends SpipeItem {

    /** How an article's media is laid out (a group's "media_type"). */
    public enum MEDIA_TYPE {
        MEDIA_SIMPLE_ARTICLE(1);

        private final int value;

        MEDIA_TYPE(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Set once by the constructor; getKey and groupId both derive from it.
     */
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
    /** Seconds since the epoch. */
    public long createTime;
    /** When the essay went into the list it came with (seconds); set for favorites. */
    public long onlineTime;
    public boolean isFavorite;
    /** The hot comments shown under the essay (from the god_comments JSON). */
    public List<Comment> comments;
    public long userId;
    public String userName;
    public String avatarUrl;
    /**
     * Raw JSON array text behind comments; setGodComments keeps the two in step.
     */
    private String godCommentsJson;
    private String thumbImageListJson;
    private String largeImageListJson;
    private String auditTagListJson;
    private String predictTagListJson;
    /**
     * Private with accessors; parseJson sets it through setShareCount, 0 when share_count is
     * absent.
     */
    private int shareCount;

    public Essay(long itemId) {
        this.itemId = itemId;
        // groupId mirrors itemId, and setGodComments gives this group to comments that lack one.
        this.groupId = itemId;
        this.itemType = ItemType.ESSAY;
    }

    /** The key of this essay in lists and caches. */
    public String getKey() {
        // For itemId 42 the key is "42", which lists and caches compare as text.
        return String.valueOf(itemId);
    }

    /** Whether this essay stays out of the shared essay cache. */
    public boolean skipsCache() {
        return false;
    }

    /** Reads a group as the feed API sends it. */
    public void parseJson(JSONObject json) {
        // Each scalar here is overwritten even when its key is absent, with "", 0 or false. The
        // user, images and activity below are only replaced when their objects are present, so a
        // second call leaves older ones in place.
        tag = json.optString("tag");
        categoryId = json.optLong("category_id");
        categoryName = json.optString("category_name");
        level = json.optInt("level");
        content = json.optString("content");
        createTime = json.optLong("create_time");
        behotTime = json.optLong("behot_time");
        shareUrl = json.optString("share_url");
        diggCount = json.optInt("digg_count");
        buryCount = json.optInt("bury_count");
        repinCount = json.optInt("repin_count");
        // commentCount is inherited from SpipeItem.
        commentCount = json.optInt("comment_count");
        setShareCount(json.optInt("share_count"));
        userDigg = JsonUtils.optBoolean(json, "user_digg", false);
        userBury = JsonUtils.optBoolean(json, "user_bury", false);
        userRepin = JsonUtils.optBoolean(json, "user_repin", false);
        label = json.optInt("label");
        isGif = JsonUtils.optBoolean(json, "is_gif", false);
        isVideo = JsonUtils.optBoolean(json, "is_video", false);
        videoUrl = json.optString("video_url");
        videoDuration = json.optInt("video_duration");
        playTimes = json.optInt("play_times");
        isMultiImage = JsonUtils.optBoolean(json, "is_multi_image", false);
        JSONArray thumbList = json.optJSONArray("thumb_image_list");
        JSONArray largeList = json.optJSONArray("large_image_list");
        // Image lists are kept as raw JSON array text, or null when the key is missing or not an
        // array; nothing here parses them.
        setImageLists(thumbList == null ? null : thumbList.toString(), largeList == null ? null : largeList.toString());
        isAnonymous = JsonUtils.optBoolean(json, "is_anonymous", false);
        hasHotComments = JsonUtils.optBoolean(json, "has_hot_comments", false);
        // Unlike the other flags, sharing defaults to allowed when the key is absent.
        canShare = JsonUtils.optBoolean(json, "can_share", true);
        JSONObject user = json.optJSONObject("user");
        if (user != null) {
            parseUser(user);
        }
        JSONObject large = json.optJSONObject("large_image");
        if (large != null) {
            // The third argument decides which raw JSON field receives the text; neither image
            // asks for its size.
            largeImage = parseImage(large, false, true);
        }
        JSONObject middle = json.optJSONObject("middle_image");
        if (middle != null) {
            middleImage = parseImage(middle, false, false);
        }
        JSONObject act = json.optJSONObject("activity");
        if (act != null) {
            activity = parseActivity(act);
        }
    }

    /** Whether the essay shows a picture. */
    public boolean isPicture() {
        // Rests on parseJson having found a large_image or middle_image object; an essay with
        // neither reads as no picture, even with image lists set.
        return largeImage != null || middleImage != null;
    }

    public void parseUser(JSONObject json) {
        // The raw text is kept first, so userJson is the very object the id, name and avatar came
        // from.
        userJson = json.toString();
        userId = json.optLong("user_id");
        userName = json.optString("name");
        avatarUrl = json.optString("avatar_url");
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
        // Unlike parseImage, keeps no raw text, so video360pJson and the other quality JSON fields
        // are not set here.
        return ImageInfo.fromJson(json, false);
    }

    public ActivityInfo parseActivity(JSONObject json) {
        activityStr = json.toString();
        // The activity is built from its "id" (0 when missing) and then fills itself from the same
        // object.
        ActivityInfo info = new ActivityInfo(json.optLong("id"));
        info.parseJson(json);
        return info;
    }

    public String getGodCommentsJson() {
        return godCommentsJson;
    }

    /** Keeps the hot comments' JSON and reads the comments from it. */
    public void setGodComments(String json) {
        // The list is replaced before parsing, so after any call comments is never null; null or
        // empty input gives an empty list.
        godCommentsJson = json;
        comments = new ArrayList<>();
        if (StringUtils.isEmpty(json)) {
            return;
        }
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                // Entries that are not objects are skipped instead of failing the whole array.
                if (item == null) {
                    continue;
                }
                Comment comment = new Comment();
                comment.parseJson(item);
                // A comment whose JSON gives no positive group id is attached to this essay, e.g.
                // groupId 0 becomes this essay's groupId.
                if (comment.groupId <= 0) {
                    comment.groupId = groupId;
                }
                comments.add(comment);
            }
        } catch (JSONException e) {
            // On malformed text the list ends empty while godCommentsJson still holds the text as
            // given.
            comments.clear();
        }
    }

    public String getThumbImageListJson() {
        return thumbImageListJson;
    }

    public String getLargeImageListJson() {
        return largeImageListJson;
    }

    /**
     * Both lists are set together; passing null for one clears it.
     */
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
