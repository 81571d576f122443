/*
 * Builds a poll card from one feed item's JSON. fromJson reads the poll's id and title, then
 * passes each option to PollItem.fromJson and each suggested user to RecommendUser.fromJson, and
 * keeps only the entries that parse. The card always answers true to skipsCache.
 */
package com.ss.android.essay.base.feed.data;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** A poll card of a feed (item type 9): its question, its options and the users it recommends. */
public class FeedPoll extends Essay {
    /**
     * Filled in JSON order. Options without a positive id are left out, so this list may be
     * shorter than the JSON array, or empty.
     */
    public List<PollItem> pollItems = new ArrayList<>();
    public List<RecommendUser> recommendUsers = new ArrayList<>();

    public FeedPoll(long itemId) {
        super(itemId);
    }

    /** Reads a feed item {type: 9, poll: {id, title, items, recommend_users}}; null without a poll. */
    public static FeedPoll fromJson(JSONObject item) {
        JSONObject json = item == null ? null : item.optJSONObject("poll");
        // optLong reads 0 for a missing id, so an item with no poll, or with a non-positive poll
        // id, gives null.
        if (json == null || json.optLong("id") <= 0) {
            return null;
        }
        FeedPoll poll = new FeedPoll(json.optLong("id"));
        poll.content = json.optString("title");
        JSONArray items = json.optJSONArray("items");
        for (int i = 0; items != null && i < items.length(); i++) {
            PollItem option = PollItem.fromJson(items.optJSONObject(i));
            if (option != null) {
                poll.pollItems.add(option);
            }
        }
        JSONArray users = json.optJSONArray("recommend_users");
        for (int i = 0; users != null && i < users.length(); i++) {
            RecommendUser user = RecommendUser.fromJson(users.optJSONObject(i));
            if (user != null) {
                poll.recommendUsers.add(user);
            }
        }
        return poll;
    }

    /** A poll is shown where the server puts it and never merged with a cached essay. */
    @Override
    public boolean skipsCache() {
        return true;
    }
}
