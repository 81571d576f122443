// Part of the API server stand-in (the app's server can't be had): see ApiServer.
package standin.api;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The main-screen endpoints (banners, points, link ads, follow/fans and message counts, private
 * message checks, channels, the review list) of the API stand-in; null for a path that is not one of
 * them. Their data is the store's, from the seed's "main_screen" part.
 */
final class MainEndpoints {
    private MainEndpoints() {
    }

    static Object dispatch(Store store, ApiServer.Request request, JSONObject user) throws JSONException {
        JSONObject data = store.mainScreen;
        synchronized (data) {
            switch (request.path) {
                case "/2/essay/banner/list/":
                    return banners(data.getJSONObject("banners"), request.param("version"));
                case "/2/essay/link_ad/config/":
                    JSONObject linkAds = data.getJSONObject("link_ads");
                    return Endpoints.success(new JSONObject().put("link_ads", linkAds.getJSONArray("items"))
                            .put("ttl", linkAds.getLong("ttl")));
                case "/2/essay/zone/user/points/award/":
                    return user == null ? Endpoints.error("session_expired")
                            : awardPoints(store, data, user, (int) request.longParam("action", 0));
                case "/2/relation/counts/v2/":
                    return user == null ? Endpoints.error("session_expired") : relationCounts(data, user.getLong("user_id"));
                case "/2/essay/zone/message/unread_count/":
                    return user == null ? Endpoints.error("session_expired")
                            : messageUnread(store, data, user.getLong("user_id"), (int) request.longParam("type", 0));
                case "/neihan/pm/unread/v1/":
                    return user == null ? Endpoints.error("session_expired") : pmUnread(data, user.getLong("user_id"));
                case "/neihan/pm/pull/v1/":
                    return user == null ? Endpoints.error("session_expired")
                            : pmPull(store, data, user.getLong("user_id"), request.longParam("cursor", 0));
                case "/2/essay/channel/list/":
                    return channels(data, user == null ? 0 : user.getLong("user_id"));
                case "/2/essay/channel/subscribe/":
                    return user == null ? Endpoints.error("session_expired")
                            : subscribe(data, user.getLong("user_id"), request.param("subscribe"), request.param("unsubscribe"));
                case "/2/essay/zone/audit/list/":
                    return auditList(store, data, user == null ? 0 : user.getLong("user_id"),
                            (int) request.longParam("count", 20));
                case "/2/essay/zone/audit/vote/":
                    return user == null ? Endpoints.error("session_expired")
                            : auditVote(data, user.getLong("user_id"), request.longParam("group_id", 0),
                            (int) request.longParam("vote", 0));
                default:
                    return null;
            }
        }
    }

    /** The banners, or none when the app already holds the current version. */
    private static JSONObject banners(JSONObject banners, String version) throws JSONException {
        String current = banners.getString("version");
        JSONArray items = current.equals(version) ? new JSONArray() : banners.getJSONArray("items");
        return Endpoints.success(new JSONObject().put("version", current).put("tip", banners.getString("tip"))
                .put("banners", items));
    }

    /** An action's points go to a user once a day; the answer is the user's points now. */
    private static JSONObject awardPoints(Store store, JSONObject data, JSONObject user, int action) throws JSONException {
        long userId = user.getLong("user_id");
        int award = data.getJSONObject("points_awards").optInt(String.valueOf(action));
        if (award <= 0) {
            return Endpoints.error("unknown_action");
        }
        String key = userId + ":" + action + ":" + new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
        JSONObject awarded = data.getJSONObject("awarded");
        int gained = 0;
        if (!awarded.has(key)) {
            awarded.put(key, true);
            synchronized (store) {
                user.put("score", user.optInt("score") + award);
            }
            gained = award;
        }
        return Endpoints.success(new JSONObject().put("user_id", userId).put("points", user.optInt("score"))
                .put("gained", gained));
    }

    /** New followers and likes: those after the user last looked at them. */
    private static JSONObject relationCounts(JSONObject data, long userId) throws JSONException {
        JSONObject seen = data.getJSONObject("seen").optJSONObject(String.valueOf(userId));
        long followersSeen = seen == null ? 0 : seen.optLong("followers");
        long likesSeen = seen == null ? 0 : seen.optLong("likes");
        int followers = 0;
        int newFollowers = 0;
        JSONArray list = data.getJSONArray("followers");
        for (int i = 0; i < list.length(); i++) {
            JSONObject follow = list.getJSONObject(i);
            if (follow.getLong("user_id") == userId) {
                followers++;
                if (follow.getLong("time") > followersSeen) {
                    newFollowers++;
                }
            }
        }
        int newLikes = 0;
        list = data.getJSONArray("likes");
        for (int i = 0; i < list.length(); i++) {
            JSONObject like = list.getJSONObject(i);
            if (like.getLong("user_id") == userId && like.getLong("time") > likesSeen) {
                newLikes++;
            }
        }
        return Endpoints.success(new JSONObject().put("followers_count", followers)
                .put("new_follower_count", newFollowers).put("new_like_count", newLikes));
    }

    /** The unread messages of one list type, and over all lists (list 10: the update messages, see MessageEndpoints). */
    private static JSONObject messageUnread(Store store, JSONObject data, long userId, int type) throws JSONException {
        int updates = MessageEndpoints.unreadUpdates(store, data, userId);
        int unread = type == 10 ? updates : 0;
        int total = updates;
        JSONArray messages = data.getJSONArray("messages");
        for (int i = 0; i < messages.length(); i++) {
            JSONObject message = messages.getJSONObject(i);
            if (message.getLong("user_id") == userId && !message.optBoolean("read")) {
                total++;
                if (message.getInt("type") == type) {
                    unread++;
                }
            }
        }
        return Endpoints.success(new JSONObject().put("unread_count", unread).put("total_unread", total));
    }

    /** The newest private message of the user's (its id is the cursor) and how many sent to them are unread. */
    private static JSONObject pmUnread(JSONObject data, long userId) throws JSONException {
        long cursor = 0;
        int unread = 0;
        JSONArray pms = data.getJSONArray("pm");
        for (int i = 0; i < pms.length(); i++) {
            JSONObject pm = pms.getJSONObject(i);
            boolean toUser = pm.getLong("to_user_id") == userId;
            if (toUser || pm.getLong("from_user_id") == userId) {
                cursor = Math.max(cursor, pm.getLong("id"));
                if (toUser && !pm.optBoolean("read")) {
                    unread++;
                }
            }
        }
        return Endpoints.success(new JSONObject().put("cursor", cursor).put("unread_count", unread));
    }

    /** The user's private messages after the cursor, oldest first. */
    private static JSONObject pmPull(Store store, JSONObject data, long userId, long since) throws JSONException {
        JSONArray result = new JSONArray();
        long cursor = since;
        JSONArray pms = data.getJSONArray("pm");
        for (int i = 0; i < pms.length(); i++) {
            JSONObject pm = pms.getJSONObject(i);
            long id = pm.getLong("id");
            if (id > since && (pm.getLong("to_user_id") == userId || pm.getLong("from_user_id") == userId)) {
                result.put(new JSONObject().put("id", id).put("content_type", 1).put("text", pm.getString("text"))
                        .put("send_time", pm.getLong("send_time")).put("modify_time", pm.getLong("send_time"))
                        .put("status", 0).put("from_type", 1).put("from_user", pmUser(store, pm.getLong("from_user_id")))
                        .put("to_type", 1).put("to_user", pmUser(store, pm.getLong("to_user_id"))));
                cursor = Math.max(cursor, id);
            }
        }
        return Endpoints.success(new JSONObject().put("messages", result).put("cursor", cursor));
    }

    private static JSONObject pmUser(Store store, long userId) throws JSONException {
        return new JSONObject().put("user_id", userId).put("name", store.userField(userId, "screen_name"))
                .put("avatar_url", store.userField(userId, "avatar_url"));
    }

    /** The channels, their subscriber counts, and whether the user subscribed to each. */
    private static JSONObject channels(JSONObject data, long userId) throws JSONException {
        JSONObject subscriptions = data.getJSONObject("channel_subscriptions");
        JSONArray channels = data.getJSONArray("channels");
        JSONArray result = new JSONArray();
        for (int i = 0; i < channels.length(); i++) {
            JSONObject channel = new JSONObject(channels.getJSONObject(i).toString());
            int id = channel.getInt("id");
            int count = 0;
            for (java.util.Iterator<String> users = subscriptions.keys(); users.hasNext(); ) {
                if (contains(subscriptions.getJSONArray(users.next()), id)) {
                    count++;
                }
            }
            JSONArray mine = subscriptions.optJSONArray(String.valueOf(userId));
            channel.put("subscribe_count", count).put("is_subscribed", mine != null && contains(mine, id))
                    .put("order", i);
            result.put(channel);
        }
        return Endpoints.success(new JSONObject().put("channels", result));
    }

    /** Subscribes the user to the listed channels and out of the others listed; unknown ids are refused. */
    private static JSONObject subscribe(JSONObject data, long userId, String subscribe, String unsubscribe)
            throws JSONException {
        Set<Integer> known = new HashSet<>();
        JSONArray channels = data.getJSONArray("channels");
        for (int i = 0; i < channels.length(); i++) {
            known.add(channels.getJSONObject(i).getInt("id"));
        }
        Set<Integer> add = ids(subscribe);
        Set<Integer> remove = ids(unsubscribe);
        for (int id : add) {
            if (!known.contains(id)) {
                return Endpoints.error("channel_not_found");
            }
        }
        JSONObject subscriptions = data.getJSONObject("channel_subscriptions");
        JSONArray mine = subscriptions.optJSONArray(String.valueOf(userId));
        Set<Integer> current = new java.util.TreeSet<>();
        for (int i = 0; mine != null && i < mine.length(); i++) {
            current.add(mine.getInt(i));
        }
        current.addAll(add);
        current.removeAll(remove);
        subscriptions.put(String.valueOf(userId), new JSONArray(current));
        return Endpoints.success(new JSONObject().put("subscribed", new JSONArray(current)));
    }

    /** The newest posts under review, with their votes and the user's own. */
    private static JSONObject auditList(Store store, JSONObject data, long userId, int count) throws JSONException {
        java.util.List<JSONObject> sorted = new java.util.ArrayList<>();
        Store.addAll(sorted, data.getJSONArray("audit_essays"));
        sorted.sort((a, b) -> Long.compare(b.optLong("create_time"), a.optLong("create_time")));
        JSONArray result = new JSONArray();
        for (int i = 0; i < sorted.size() && i < count; i++) {
            JSONObject essay = sorted.get(i);
            result.put(votes(essay, userId).put("group_id", essay.getLong("group_id"))
                    .put("content", essay.getString("content")).put("create_time", essay.getLong("create_time"))
                    .put("user_name", store.userField(essay.getLong("user_id"), "screen_name")));
        }
        return Endpoints.success(new JSONObject().put("essays", result).put("has_more", sorted.size() > count));
    }

    /** One vote per user and post: 1 funny, 2 not funny; a second vote is refused. */
    private static JSONObject auditVote(JSONObject data, long userId, long groupId, int vote) throws JSONException {
        if (vote != 1 && vote != 2) {
            return Endpoints.error("vote_invalid");
        }
        JSONArray essays = data.getJSONArray("audit_essays");
        for (int i = 0; i < essays.length(); i++) {
            JSONObject essay = essays.getJSONObject(i);
            if (essay.getLong("group_id") == groupId) {
                JSONObject votes = essay.getJSONObject("votes");
                if (votes.has(String.valueOf(userId))) {
                    return Endpoints.error("already_voted");
                }
                votes.put(String.valueOf(userId), vote);
                return Endpoints.success(votes(essay, userId).put("group_id", groupId));
            }
        }
        return Endpoints.error("not_found");
    }

    private static JSONObject votes(JSONObject essay, long userId) throws JSONException {
        JSONObject votes = essay.getJSONObject("votes");
        int approve = 0;
        int reject = 0;
        for (java.util.Iterator<String> voters = votes.keys(); voters.hasNext(); ) {
            int v = votes.getInt(voters.next());
            if (v == 1) {
                approve++;
            } else if (v == 2) {
                reject++;
            }
        }
        return new JSONObject().put("approve_count", approve).put("reject_count", reject)
                .put("user_vote", votes.optInt(String.valueOf(userId)));
    }

    private static boolean contains(JSONArray array, int id) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            if (array.getInt(i) == id) {
                return true;
            }
        }
        return false;
    }

    private static Set<Integer> ids(String csv) {
        Set<Integer> ids = new HashSet<>();
        if (csv != null) {
            for (String part : csv.split(",")) {
                if (!part.trim().isEmpty()) {
                    ids.add(Integer.parseInt(part.trim()));
                }
            }
        }
        return ids;
    }
}
