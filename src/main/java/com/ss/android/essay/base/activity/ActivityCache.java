/*
 * A process-wide singleton over a WeakValueMap keyed by activity id, so entries vanish once no
 * screen or list holds their object. cache makes the first object seen for an id the held one and
 * copies the fields of later copies into it. It returns the held object for callers to keep.
 */
package com.ss.android.essay.base.activity;

import android.content.Context;

import com.ss.android.common.util.WeakValueMap;
import com.ss.android.essay.base.activity.model.ActivityInfo;

/**
 * Keeps one object per activity id while something holds it: a newer copy is merged into the held
 * object, so every list and screen showing the activity sees the latest data.
 */
public class ActivityCache {
    private static ActivityCache instance;

    private final WeakValueMap<Long, ActivityInfo> activities = new WeakValueMap<>();

    private ActivityCache() {
    }

    /**
     * The context is not used; one instance serves the whole process.
     */
    public static synchronized ActivityCache getInstance(Context context) {
        if (instance == null) {
            instance = new ActivityCache();
        }
        return instance;
    }

    /** The activity held under the id, or null when nothing holds it. */
    public synchronized ActivityInfo getActivity(long id) {
        return activities.get(id);
    }

    /** The held object for the activity, updated from info; info itself when none is held. Null for null. */
    public synchronized ActivityInfo cache(ActivityInfo info) {
        if (info == null) {
            return null;
        }
        ActivityInfo held = activities.get(info.itemId);
        // A new id, or the same object passed again, is stored as it is and returned.
        if (held == null || held == info) {
            activities.put(info.itemId, info);
            return info;
        }
        // Copies every mutable field, nulls included, so the held object matches the newer copy
        // exactly; itemId is final and already equal.
        held.title = info.title;
        held.content = info.content;
        held.categoryId = info.categoryId;
        held.bannerJson = info.bannerJson;
        held.banner = info.banner;
        held.shareUrl = info.shareUrl;
        held.creatorJson = info.creatorJson;
        held.creatorId = info.creatorId;
        held.creatorName = info.creatorName;
        held.creatorAvatar = info.creatorAvatar;
        held.userCount = info.userCount;
        held.contentCount = info.contentCount;
        held.status = info.status;
        held.startTime = info.startTime;
        held.endTime = info.endTime;
        return held;
    }
}
