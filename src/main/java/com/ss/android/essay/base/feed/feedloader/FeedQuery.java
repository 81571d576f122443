/*
 * Carries one feed request to FeedQueryThread and carries its results back. The constructor fixes
 * the request's identity, type and time window. Public fields assigned after construction add
 * request options, and the result fields are filled in once the query has run. The two key methods
 * derive the database and saved-position keys from the request.
 */
package com.ss.android.essay.base.feed.feedloader;

import com.ss.android.essay.base.activity.model.ActivityInfo;
import com.ss.android.essay.base.app.AppData;
import com.ss.android.essay.base.feed.data.EssayItem;

import java.util.List;

/**
 * One request of a feed list (FeedQueryThread) and, once run, its result. minTime asks for what is
 * newer than the newest item shown (a refresh), maxTime for what is older than the oldest (the next
 * page); times are seconds.
 */
public class FeedQuery {
    /** Which request of its list this is: a list drops the results of older ones. */
    public final int requestId;
    /** Read the local cache only (offline). */
    public final boolean fromLocal;
    /** The list is empty and loads for the first time: the local cache is read first. */
    public final boolean initial;
    /** The list type: 50 category feed, 51 new posts, 52/53 user posts, 54/55 favorites, ... */
    public final int type;
    public final int categoryId;
    public final int level;
    /**
     * Unlike maxTime, this field is not final and can be changed after the query is built.
     */
    public long minTime;
    public final long maxTime;
    public final int count;

    /** The user (52..57) or the activity (61) of the list. */
    public long id;
    public long recommendId;
    public int contentType;
    /** The request carries the device's location. */
    public boolean nearby;
    public String topic;
    public int offset;
    public int orderType;

    // results
    public int errorCode;
    public List<EssayItem> essays;
    /** The items came from the local cache. */
    public boolean local;
    public boolean hasMore;
    public String tip;
    /** The activity the list belongs to (61). */
    public ActivityInfo extra;
    /** A local page holds as many items as were asked for. */
    public boolean fullPage;
    /** The newest and the oldest time of the result. */
    public long firstTime;
    public long lastTime;
    /** The index, in a local result, of the item last read; -1 when it is not there. */
    public int restorePosition = -1;
    public int totalCount;
    public int reviewCount;

    /**
     * Sets only the core request fields. id, topic, offset and the other options start at their
     * defaults and are assigned directly afterwards.
     */
    public FeedQuery(int requestId, boolean fromLocal, int type, int categoryId, int level, long minTime,
                     long maxTime, int count, boolean initial) {
        this.requestId = requestId;
        this.fromLocal = fromLocal;
        this.type = type;
        this.categoryId = categoryId;
        this.level = level;
        this.minTime = minTime;
        this.maxTime = maxTime;
        this.count = count;
        this.initial = initial;
    }

    /** The key of the list in the database and in the saved positions: the category and level, else the type. */
    public int getCategoryKey() {
        // Both parts must be positive. Category 3 at level 2 gives combineId(3, 2), while category
        // 3 at level 0 falls back to the type, for example 51.
        if (categoryId > 0 && level > 0) {
            return AppData.combineId(categoryId, level);
        }
        return type;
    }

    /** The key of an activity's list, by its order. */
    public int getFeedKey() {
        // Combines the activity id with orderType, so the key depends on both the activity and the
        // order it is listed in.
        return AppData.combineGroupId(id, orderType);
    }

    public long getActivityId() {
        return id;
    }
}
