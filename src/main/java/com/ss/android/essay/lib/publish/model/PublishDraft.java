/*
 * The shared base of a post being written: its text, channel and cover time, and the rules for
 * whether it can be sent. Subclasses supply the media list and say whether the post is a video.
 * validate and toJson both work only through getMediaItems and isVideo. fromJson reverses toJson,
 * choosing EssayDraft or GroupDraft from the video flag.
 */
package com.ss.android.essay.lib.publish.model;

import android.content.Context;
import android.util.Pair;

import com.ss.android.essay.base.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A post being written: its text, the channel it goes to and its media (pictures in a
 * {@link GroupDraft}, one video in an {@link EssayDraft}). Kept as JSON between screens.
 */
public abstract class PublishDraft {
    public static final int MAX_TEXT_LENGTH = 300;
    /**
     * 10 MiB, checked against each picture file's length; videos have no size limit here.
     */
    public static final long MAX_IMAGE_SIZE = 10 * 1024 * 1024;

    /**
     * Never null, because setText turns null into an empty string. validate relies on that when it
     * trims the text.
     */
    protected String text = "";
    protected int channelId;
    protected String channelName;
    protected int coverTime;

    public String getText() {
        return text;
    }

    public int getChannelId() {
        return channelId;
    }

    public String getChannelName() {
        return channelName;
    }

    public int getCoverTime() {
        return coverTime;
    }

    public void setText(String text) {
        this.text = text == null ? "" : text;
    }

    public void setCoverTime(int coverTime) {
        this.coverTime = coverTime;
    }

    public void setChannel(int channelId, String channelName) {
        this.channelId = channelId;
        this.channelName = channelName;
    }

    /** The media to upload, in order; empty for a text post. */
    public abstract List<MediaItem> getMediaItems();

    public abstract boolean isVideo();

    /** Whether the post can be sent: first false with the reason to show. */
    public Pair<Boolean, String> validate(Context context) {
        List<MediaItem> media = getMediaItems();
        // Text that is only whitespace counts as empty, so such a draft passes only if it has at
        // least one media item.
        if (text.trim().isEmpty() && media.isEmpty()) {
            return new Pair<>(false, context.getString(R.string.publish_empty_content));
        }
        // The untrimmed length is checked, so 301 characters fail even when some are spaces.
        if (text.length() > MAX_TEXT_LENGTH) {
            return new Pair<>(false, context.getString(R.string.publish_text_too_long, MAX_TEXT_LENGTH));
        }
        for (MediaItem item : media) {
            // Media are checked in order, and the first failing item decides the message.
            File file = new File(item.path);
            if (!file.exists()) {
                return new Pair<>(false, context.getString(R.string.photo_error_no_photo));
            }
            if (!isVideo() && file.length() > MAX_IMAGE_SIZE) {
                return new Pair<>(false, context.getString(R.string.photo_too_big));
            }
        }
        return new Pair<>(true, null);
    }

    public JSONObject toJson() throws JSONException {
        JSONArray media = new JSONArray();
        for (MediaItem item : getMediaItems()) {
            media.put(new JSONObject().put("path", item.path).put("thumb", item.thumbPath));
        }
        // channel_name may be null, and JSONObject.put removes the key for a null value, so
        // fromJson then reads null.
        return new JSONObject().put("video", isVideo()).put("text", text).put("channel_id", channelId)
                .put("channel_name", channelName).put("cover_time", coverTime).put("media", media);
    }

    public static PublishDraft fromJson(JSONObject json) {
        List<MediaItem> media = new ArrayList<>();
        JSONArray array = json.optJSONArray("media");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            // A missing path becomes an empty string, and a missing thumbnail becomes null.
            media.add(new MediaItem(item.optString("path"), item.optString("thumb", null)));
        }
        // A video draft keeps only the first item; any others are dropped.
        PublishDraft draft = json.optBoolean("video")
                ? new EssayDraft(media.isEmpty() ? null : media.get(0)) : new GroupDraft(media);
        draft.setText(json.optString("text"));
        draft.setChannel(json.optInt("channel_id"), json.optString("channel_name", null));
        // Set directly because neither subclass takes it in its constructor. A missing key gives 0
        // here, as it does for channel_id.
        draft.coverTime = json.optInt("cover_time");
        return draft;
    }
}
