// Part of the API server stand-in (the app's server can't be had): see ApiServer.
package standin.api;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The message list endpoint of the API stand-in (null for another path): the user's update messages,
 * made from the store as they are asked for: the comments of other users on the user's essays
 * (update type 20) and the likes of their essays (main_screen "likes", update type 40). They are the
 * notify list of type 4 and, in the unread counts, the message list of type 10: those newer than the
 * user's "updates" time in main_screen "seen" are unread; a first page read moves that time.
 */
final class MessageEndpoints {
    static final int UPDATE_NOTIFY_TYPE = 4;

    private MessageEndpoints() {
    }

    static Object dispatch(Store store, ApiServer.Request request, JSONObject user) throws JSONException {
        if (!"/2/essay/zone/message/notify/".equals(request.path)) {
            return null;
        }
        if (user == null) {
            return Endpoints.error("session_expired");
        }
        long userId = user.getLong("user_id");
        long minTime = request.longParam("min_time", 0);
        int offset = (int) request.longParam("offset", 0);
        int count = (int) request.longParam("count", 20);
        JSONObject data = store.mainScreen;
        synchronized (data) {
            List<JSONObject> updates = request.longParam("type", 0) == UPDATE_NOTIFY_TYPE
                    ? updates(store, data, userId) : new ArrayList<JSONObject>();
            JSONArray page = new JSONArray();
            int skipped = 0;
            int left = 0;
            for (JSONObject update : updates) {
                if (update.getLong("create_time") < minTime) {
                    continue;
                }
                if (skipped < offset) {
                    skipped++;
                } else if (page.length() < count) {
                    page.put(update);
                } else {
                    left++;
                }
            }
            if (offset == 0 && !updates.isEmpty()) {
                seen(data, userId).put("updates", updates.get(0).getLong("create_time"));
            }
            return Endpoints.success(new JSONObject().put("data", page).put("has_more", left > 0));
        }
    }

    /** How many of the user's update messages are unread (call holding the main_screen lock). */
    static int unreadUpdates(Store store, JSONObject data, long userId) throws JSONException {
        long seen = seen(data, userId).optLong("updates");
        int unread = 0;
        for (JSONObject update : updates(store, data, userId)) {
            if (update.getLong("create_time") > seen) {
                unread++;
            }
        }
        return unread;
    }

    private static JSONObject seen(JSONObject data, long userId) throws JSONException {
        JSONObject seen = data.getJSONObject("seen");
        String key = String.valueOf(userId);
        if (!seen.has(key)) {
            seen.put(key, new JSONObject());
        }
        return seen.getJSONObject(key);
    }

    /** The user's update messages, newest first. */
    private static List<JSONObject> updates(Store store, JSONObject data, long userId) throws JSONException {
        List<JSONObject> updates = new ArrayList<>();
        List<JSONObject> essays = new ArrayList<>();
        synchronized (store) {
            for (JSONObject essay : store.essays) {
                if (essay.optLong("user_id") == userId) {
                    essays.add(essay);
                }
            }
        }
        for (JSONObject essay : essays) {
            for (JSONObject comment : store.comments(essay.getLong("group_id"))) {
                long from = comment.getLong("user_id");
                if (from == userId) {
                    continue;
                }
                JSONObject shown = new JSONObject(comment.toString())
                        .put("user_name", store.userField(from, "screen_name"));
                updates.add(update(store, "c" + comment.getLong("id"), 20, comment.getLong("create_time"), from,
                        essay, "commented on your joke").put("text", comment.optString("text")).put("comment", shown));
            }
        }
        JSONArray likes = data.getJSONArray("likes");
        for (int i = 0; i < likes.length(); i++) {
            JSONObject like = likes.getJSONObject(i);
            JSONObject essay = store.essay(like.getLong("group_id"));
            if (like.getLong("user_id") == userId && essay != null) {
                long from = like.getLong("from_user_id");
                updates.add(update(store, "d" + essay.getLong("group_id") + "-" + from, 40, like.getLong("time"), from,
                        essay, "liked your joke"));
            }
        }
        updates.sort((a, b) -> {
            int byTime = Long.compare(b.optLong("create_time"), a.optLong("create_time"));
            return byTime != 0 ? byTime : b.optString("update_id").compareTo(a.optString("update_id"));
        });
        return updates;
    }

    private static JSONObject update(Store store, String id, int type, long time, long from, JSONObject essay,
            String desc) throws JSONException {
        return new JSONObject().put("update_id", id).put("update_type", type).put("create_time", time)
                .put("update_desc", desc).put("user_id", from)
                .put("user_screen_name", store.userField(from, "screen_name"))
                .put("avatar_url", store.userField(from, "avatar_url"))
                .put("group_id", essay.getLong("group_id")).put("content", essay.optString("content"))
                .put("digg_count", essay.optInt("digg_count")).put("bury_count", essay.optInt("bury_count"));
    }
}
