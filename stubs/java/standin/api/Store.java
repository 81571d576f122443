// Part of the API server stand-in (the app's server can't be had): see ApiServer.
package standin.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
    private long nextId = 100000;

    Store(JSONObject seed) throws JSONException {
        appSettings = seed.getJSONObject("app_settings");
        userSettings = seed.getJSONObject("user_settings");
        ugcSettings = seed.getJSONObject("ugc_settings");
        JSONArray seedUsers = seed.getJSONArray("users");
        for (int i = 0; i < seedUsers.length(); i++) {
            JSONObject user = seedUsers.getJSONObject(i);
            users.add(user);
            sessions.put(user.getString("session"), user.getLong("user_id"));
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

    public synchronized int logCount() {
        return logs.size();
    }
}
