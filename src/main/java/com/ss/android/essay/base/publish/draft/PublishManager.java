/*
 * getInstance always constructs, so each manager's category, activity, anonymous and duplicate
 * settings live only as long as the screen holding it. buildDraft must run before saveDraft or
 * getDraft have anything to work with. The preference key comes from categoryId and activityId, so
 * these should be set before loading, saving or clearing, or the -1 defaults select a different
 * slot.
 */
package com.ss.android.essay.base.publish.draft;

import android.content.Context;
import android.content.SharedPreferences;

import com.ss.android.common.util.Logger;
import com.ss.android.common.util.NetworkUtils;
import com.ss.android.common.util.SharedPrefsEditorCompat;
import com.ss.android.essay.base.channel.data.ChannelItem;
import com.ss.android.essay.lib.publish.model.EssayDraft;
import com.ss.android.essay.lib.publish.model.GroupDraft;
import com.ss.android.essay.lib.publish.model.MediaItem;
import com.ss.android.essay.lib.publish.model.PublishDraft;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * The post being written on one publish screen: builds its draft from the screen's content, keeps
 * it in the preferences (one draft per category and activity the screen was opened for) and holds
 * what the upload sends besides the draft (category, activity, anonymous, duplicate override).
 */
public class PublishManager {
    private final ChannelItem channel;
    /**
     * -1 until set; it always forms part of the preference key.
     */
    private int categoryId = -1;
    /**
     * Only a positive value adds to the key, so -1 or 0 both mean no activity.
     */
    private long activityId = -1;
    private int anonymous;
    private boolean ignoreDuplicate;
    private PublishDraft draft;

    private PublishManager(ChannelItem channel) {
        this.channel = channel;
    }

    /** A manager for a screen whose channel object is channel (it is read when a draft is built). */
    public static PublishManager getInstance(ChannelItem channel) {
        return new PublishManager(channel);
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public void setActivityId(long activityId) {
        this.activityId = activityId;
    }

    public long getActivityId() {
        return activityId;
    }

    public void setAnonymous(int anonymous) {
        this.anonymous = anonymous;
    }

    public int getAnonymous() {
        return anonymous;
    }

    /** Publish again although the server found the same post: the next upload skips that check. */
    public void setIgnoreDuplicate(boolean ignoreDuplicate) {
        this.ignoreDuplicate = ignoreDuplicate;
    }

    public boolean isIgnoreDuplicate() {
        return ignoreDuplicate;
    }

    /** The draft last built, the one an upload sends. */
    public PublishDraft getDraft() {
        return draft;
    }

    /** The current content as a draft in the screen's channel: one video or a list of pictures. */
    public PublishDraft buildDraft(String text, List<MediaItem> media, boolean video, int coverTime) {
        // In video mode an empty media list gives a video draft with a null item; in picture mode
        // the list itself goes to the draft.
        PublishDraft built = video ? new EssayDraft(media.isEmpty() ? null : media.get(0)) : new GroupDraft(media);
        built.setText(text);
        built.setCoverTime(coverTime);
        // A null channel leaves the draft's channel unset.
        if (channel != null) {
            built.setChannel(channel.id, channel.name);
        }
        // Replaces any earlier draft; saveDraft and the upload read this field.
        draft = built;
        return built;
    }

    /** The draft kept for this screen's category, or null. */
    public PublishDraft loadDraft() {
        SharedPreferences prefs = getPrefs();
        // With no app context or nothing stored, null is returned before any JSON is parsed.
        String json = prefs == null ? null : prefs.getString(getKey(), null);
        if (json == null) {
            return null;
        }
        try {
            return PublishDraft.fromJson(new JSONObject(json));
        } catch (JSONException e) {
            Logger.w("PublishManager", "draft unreadable: " + e);
            return null;
        }
    }

    /** Keeps the draft last built, for the next time the screen opens. */
    public void saveDraft() {
        SharedPreferences prefs = getPrefs();
        // Nothing is written until buildDraft has run at least once.
        if (prefs == null || draft == null) {
            return;
        }
        try {
            // If serialisation fails, nothing is written and any earlier stored draft stays as it
            // was.
            SharedPrefsEditorCompat.apply(prefs.edit().putString(getKey(), draft.toJson().toString()));
        } catch (JSONException e) {
            Logger.w("PublishManager", "draft not kept: " + e);
        }
    }

    public void clearDraft() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPrefsEditorCompat.apply(prefs.edit().remove(getKey()));
        }
    }

    private String getKey() {
        // Example: category 5 with activity 12 gives draft_5_12; category 5 with no activity gives
        // draft_5.
        return "draft_" + categoryId + (activityId > 0 ? "_" + activityId : "");
    }

    private static SharedPreferences getPrefs() {
        Context context = NetworkUtils.getAppContext();
        // All drafts share one private preferences file, told apart only by the key.
        return context == null ? null : context.getSharedPreferences("publish_drafts", Context.MODE_PRIVATE);
    }
}
