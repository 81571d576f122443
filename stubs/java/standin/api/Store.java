// Part of the API server stand-in (the app's server can't be had): see ApiServer.
package standin.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The API stand-in's in-memory data, seeded from stubs/data/seed.json; every change stays in memory. */
public final class Store {
    public final JSONObject appSettings;
    public final JSONObject userSettings;
    public final JSONObject ugcSettings;
    final List<JSONObject> users = new ArrayList<>();
    final Map<String, Long> sessions = new HashMap<>();
    final List<JSONObject> logs = new ArrayList<>();
    /** The feed's essays (groups), each with its comments in "comments" (see comments()); times in seconds. */
    final List<JSONObject> essays = new ArrayList<>();
    /** The feed's poll cards: options with their voters, recommended user ids. */
    final List<JSONObject> polls = new ArrayList<>();
    /** Comment id to the users who digged it. */
    final Map<Long, Set<Long>> commentDiggs = new HashMap<>();
    /** Comment id to the users who buried it. */
    final Map<Long, Set<Long>> commentBuries = new HashMap<>();
    /** The hot comment share images made so far, by file name. */
    final Map<String, byte[]> images = new HashMap<>();
    /** The main screen's data (banners, channels, counts, posts under review), as seeded. */
    final JSONObject mainScreen;
    /** The live rooms and their room server (seed key "live"). */
    final LiveRoomServer live;
    private long nextId = 100000;
    /** The local DNS server the DNS probe reports (PlayerEndpoints): the machine's resolver. */
    public String localDnsIp = PlayerEndpoints.systemResolver();
    static final int HOT_DIGGS = 3;

    Store(JSONObject seed) throws JSONException {
        appSettings = seed.getJSONObject("app_settings");
        userSettings = seed.getJSONObject("user_settings");
        ugcSettings = seed.getJSONObject("ugc_settings");
        mainScreen = seed.getJSONObject("main_screen").put("awarded", new JSONObject());
        JSONArray seedUsers = seed.getJSONArray("users");
        for (int i = 0; i < seedUsers.length(); i++) {
            JSONObject user = seedUsers.getJSONObject(i);
            users.add(user);
            sessions.put(user.getString("session"), user.getLong("user_id"));
        }
        addAll(essays, seed.optJSONArray("essays"));
        JSONArray seedComments = seed.optJSONArray("comments");
        for (int i = 0; seedComments != null && i < seedComments.length(); i++) {
            JSONObject comment = seedComments.getJSONObject(i);
            essay(comment.getLong("group_id")).getJSONArray("comments").put(comment);
        }
        for (JSONObject essay : essays) {
            JSONArray comments = essay.getJSONArray("comments");
            for (int i = 0; i < comments.length(); i++) {
                comments.getJSONObject(i).put("group_id", essay.getLong("group_id"))
                        .put("bury_count", comments.getJSONObject(i).optInt("bury_count"));
            }
        }
        addAll(polls, seed.optJSONArray("polls"));
        live = new LiveRoomServer(this, seed);
    }

    /** Adds the objects of the array (none when it is null) to the list. */
    static void addAll(List<JSONObject> list, JSONArray array) throws JSONException {
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.getJSONObject(i));
        }
    }

    synchronized long newId() {
        return ++nextId;
    }

    public synchronized JSONObject user(long userId) {
        for (JSONObject user : users) {
            if (user.optLong("user_id") == userId) {
                return user;
            }
        }
        return null;
    }

    /** A field of the user's, e.g. screen_name or avatar_url; "" for an unknown user. */
    synchronized String userField(long userId, String name) {
        JSONObject user = user(userId);
        return user == null ? "" : user.optString(name);
    }

    /** The user a session id belongs to, or null when the session is unknown or logged out. */
    public synchronized JSONObject userOfSession(String session) {
        Long userId = session == null ? null : sessions.get(session);
        return userId == null ? null : user(userId);
    }

    /** Logs the user in: a new session id for them. */
    public synchronized String login(long userId) {
        String session = "s-" + userId + "-" + newId();
        sessions.put(session, userId);
        return session;
    }

    synchronized void logout(String session) {
        sessions.remove(session);
    }

    synchronized boolean nameTaken(String name, long exceptUserId) {
        for (JSONObject user : users) {
            if (user.optLong("user_id") != exceptUserId && name.equals(user.optString("name"))) {
                return true;
            }
        }
        return false;
    }

    /** Posts a new essay of the user in category 1 ("Jokes"), online now; returns its group id. */
    public synchronized long addEssay(long userId, String content) throws JSONException {
        return addEssay(userId, 1, "Jokes", content).getLong("group_id");
    }

    /** Posts a new essay of the user in the category, online now; returns it (add media fields under the lock). */
    public synchronized JSONObject addEssay(long userId, long categoryId, String categoryName, String content)
            throws JSONException {
        long groupId = newId();
        long now = System.currentTimeMillis() / 1000;
        JSONObject essay = new JSONObject().put("group_id", groupId).put("category_id", categoryId)
                .put("category_name", categoryName).put("content", content).put("user_id", userId)
                .put("create_time", now).put("online_time", now).put("comments", new JSONArray());
        essays.add(essay);
        return essay;
    }

    public synchronized JSONObject essay(long groupId) {
        for (JSONObject essay : essays) {
            if (essay.optLong("group_id") == groupId) {
                return essay;
            }
        }
        return null;
    }

    /** A comment by id, or null. */
    public synchronized JSONObject comment(long commentId) {
        for (JSONObject essay : essays) {
            JSONArray comments = essay.optJSONArray("comments");
            for (int i = 0; comments != null && i < comments.length(); i++) {
                if (comments.optJSONObject(i).optLong("id") == commentId) {
                    return comments.optJSONObject(i);
                }
            }
        }
        return null;
    }

    /**
     * The essay's comments, oldest first: each {id, group_id, user_id, text, create_time, digg_count,
     * bury_count}; the stored objects themselves (change them under the store's lock). Empty for an
     * unknown essay.
     */
    public synchronized List<JSONObject> comments(long groupId) {
        List<JSONObject> result = new ArrayList<>();
        JSONObject essay = essay(groupId);
        JSONArray comments = essay == null ? null : essay.optJSONArray("comments");
        for (int i = 0; comments != null && i < comments.length(); i++) {
            result.add(comments.optJSONObject(i));
        }
        return result;
    }

    /** A hot comment is one that at least HOT_DIGGS users digged. */
    static boolean isHot(JSONObject comment) {
        return comment.optInt("digg_count") >= HOT_DIGGS;
    }

    /** Adds a comment of the user to the essay, created now; null for an unknown essay. */
    public synchronized JSONObject addComment(long groupId, long userId, String text) throws JSONException {
        JSONObject essay = essay(groupId);
        if (essay == null) {
            return null;
        }
        JSONObject comment = new JSONObject().put("id", newId()).put("group_id", groupId).put("user_id", userId)
                .put("text", text).put("create_time", System.currentTimeMillis() / 1000)
                .put("digg_count", 0).put("bury_count", 0);
        essay.getJSONArray("comments").put(comment);
        return comment;
    }

    /** How many hot comment share images were made. */
    public synchronized int imageCount() {
        return images.size();
    }
}
