/*
 * Parses poll options and tracks their vote state. fromJson builds a PollItem whose Detail is
 * filled by update. Every update also records the count and the vote in a process-wide map keyed
 * by option id. State.refresh copies that record back into any Detail of the same option, so
 * separate copies of one option can be brought level.
 */
package com.ss.android.essay.base.feed.data;

import com.ss.android.common.JsonUtils;

import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** One option of a feed poll: its text and its detail (votes so far, whether the user voted for it). */
public class PollItem {
    public long id;
    public String text;
    public Detail detail;

    /** Null when the JSON names no option. */
    public static PollItem fromJson(JSONObject json) {
        // optLong gives 0 for a missing id, so options without a positive id are dropped.
        if (json == null || json.optLong("id") <= 0) {
            return null;
        }
        PollItem item = new PollItem();
        item.id = json.optLong("id");
        item.text = json.optString("text");
        item.detail = new Detail(item.id);
        item.detail.update(json);
        return item;
    }

    /** The part of an option that changes: its vote count and the user's vote. */
    public static class Detail {
        public final long id;
        public int count;
        public boolean voted;
        public final State state = new State(this);

        public Detail(long id) {
            this.id = id;
        }

        /** Takes {count, voted} as the server gives them, and makes them the latest known. */
        public void update(JSONObject json) {
            count = json.optInt("count");
            voted = JsonUtils.optBoolean(json, "voted", false);
            // Stored as {count, voted as 1 or 0}. For example, option 42 updated with count 7 and
            // voted true leaves {7, 1} under 42, replacing any earlier entry.
            State.LATEST.put(id, new int[] {count, voted ? 1 : 0});
        }
    }

    /**
     * The latest known detail of each option in this process: a poll is held by several lists and
     * caches, and refresh() brings this copy up to what was last learned from the server.
     */
    public static class State {
        /**
         * A concurrent map, because Detail.update is also called from PollRefreshThread.run.
         */
        static final Map<Long, int[]> LATEST = new ConcurrentHashMap<>();
        private final Detail detail;

        State(Detail detail) {
            this.detail = detail;
        }

        public void refresh() {
            int[] latest = LATEST.get(detail.id);
            if (latest != null) {
                detail.count = latest[0];
                detail.voted = latest[1] != 0;
            }
        }
    }
}
