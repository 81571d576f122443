/*
 * Keeps ids in a LinkedList ordered from oldest to newest, and every method locks the set. add
 * moves a known id to the newest end and trims from the oldest end. load rebuilds the list through
 * add, so the same cap applies, and toJsonString writes the list as an array of objects with id
 * and time.
 */
package com.ss.android.common.util;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.LinkedList;

/**
 * The ids of the last push messages seen (at most {@code capacity}, oldest dropped first), kept so
 * a message delivered twice is shown once. Saved to and loaded from a JSON string.
 */
public class MessageIdSet {

    /**
     * This is an inner class, so new instances need an enclosing set, as in set.new MessageId().
     */
    public class MessageId {
        public long id;
        public long time;

        @Override
        public String toString() {
            return "MessageId{id=" + id + ", time=" + time + "}";
        }
    }

    private final int capacity;
    private final LinkedList<MessageId> ids = new LinkedList<>();

    public MessageIdSet(int capacity) {
        this.capacity = capacity;
    }

    /**
     * Matches on id alone and returns the stored entry, whose time may differ from the argument's;
     * the search is a linear walk.
     */
    public synchronized MessageId get(MessageId messageId) {
        if (messageId == null) {
            return null;
        }
        for (MessageId m : ids) {
            if (m.id == messageId.id) {
                return m;
            }
        }
        return null;
    }

    public synchronized boolean contains(MessageId messageId) {
        return get(messageId) != null;
    }

    /** Adds the id, or refreshes its time when it is already known. */
    public synchronized void add(MessageId messageId) {
        if (messageId == null) {
            return;
        }
        MessageId known = get(messageId);
        // The argument replaces the stored entry, so the newer time wins and the id moves to the
        // newest end. With capacity 3 holding 1, 2, 3, adding 2 gives 1, 3, 2, and then adding 4
        // gives 3, 2, 4.
        if (known != null) {
            ids.remove(known);
        }
        ids.addLast(messageId);
        // A capacity of zero or less leaves the list empty after every add.
        while (ids.size() > capacity) {
            ids.removeFirst();
        }
    }

    public synchronized String toJsonString() {
        JSONArray array = new JSONArray();
        try {
            for (MessageId m : ids) {
                JSONObject o = new JSONObject();
                o.put("id", m.id);
                o.put("time", m.time);
                array.put(o);
            }
        } catch (Exception e) {
            // org.json only throws for non-finite numbers; ids and times are longs
        }
        return array.toString();
    }

    /** Replaces the content with the ids saved by {@link #toJsonString()}; bad input leaves it empty. */
    public synchronized void load(String json) {
        // Clearing first makes load a replacement, never a merge with the earlier content.
        ids.clear();
        if (StringUtils.isEmpty(json)) {
            return;
        }
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                // Array elements that are not objects are skipped, and a missing id or time reads
                // as 0.
                JSONObject o = array.optJSONObject(i);
                if (o == null) {
                    continue;
                }
                MessageId m = new MessageId();
                m.id = o.optLong("id");
                m.time = o.optLong("time");
                // Going through add collapses repeated ids and keeps only the last capacity
                // entries of a longer array.
                add(m);
            }
        } catch (Exception e) {
            Logger.w("MessageIdSet", "load failed: " + e);
        }
    }
}
