// Part of the API server stand-in (the app's server can't be had): see ApiServer.
package standin.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The comment endpoints of the API stand-in, all from the store's comments (Store.comments): an
 * item's comments in pages (tab "hot": the hot ones, most digged first; "recent": all, newest first;
 * "friend": those of the users the viewer follows; "dual" and "all": the first page of hot and recent,
 * "all" with friends too, "short" cutting the friend and hot sections to a few), posting a comment,
 * and the digg or bury of a comment (one vote per user and comment, never on one's own). Null for a
 * path that is not one of them.
 */
final class CommentEndpoints {
    private static final int SHORT_SECTION = 3;

    private CommentEndpoints() {
    }

    static Object dispatch(Store store, ApiServer.Request request, JSONObject user) throws JSONException {
        switch (request.path) {
            case "/2/data/v4/get_comments/":
                return comments(store, request, user);
            case "/2/data/v2/post_message/":
                return post(store, request, user);
            case "/2/data/comment_action/":
                return action(store, request, user);
            default:
                return null;
        }
    }

    private static Object comments(Store store, ApiServer.Request request, JSONObject user) throws JSONException {
        long groupId = request.longParam("group_id", 0);
        String tab = request.param("tab") == null ? "recent" : request.param("tab");
        int offset = (int) request.longParam("offset", 0);
        int count = (int) request.longParam("count", 20);
        boolean cut = request.longParam("short", 0) == 1;
        long userId = user == null ? 0 : user.getLong("user_id");
        synchronized (store) {
            JSONObject essay = store.essay(groupId);
            if (essay == null) {
                return Endpoints.error("item_deleted");
            }
            if (essay.optBoolean("ban_comment")) {
                return Endpoints.error("comment_banned");
            }
            List<JSONObject> all = store.comments(groupId);
            all.sort((a, b) -> Long.compare(b.optLong("create_time"), a.optLong("create_time")));
            List<JSONObject> hot = new ArrayList<>();
            List<JSONObject> friend = new ArrayList<>();
            Set<Long> followed = followed(store, userId);
            for (JSONObject comment : all) {
                if (Store.isHot(comment)) {
                    hot.add(comment);
                }
                if (followed.contains(comment.optLong("user_id"))) {
                    friend.add(comment);
                }
            }
            hot.sort((a, b) -> Integer.compare(b.optInt("digg_count"), a.optInt("digg_count")));
            JSONObject data = new JSONObject().put("total_number", all.size()).put("ban_comment", false)
                    .put("interactive", true);
            boolean sections = tab.equals("dual") || tab.equals("all");
            if (tab.equals("friend") || tab.equals("all")) {
                page(store, data, "friend", friend, sections ? 0 : offset, cut ? SHORT_SECTION : count, userId, false);
            }
            if (tab.equals("hot") || sections) {
                page(store, data, "hot", hot, sections ? 0 : offset, cut ? SHORT_SECTION : count, userId, true);
            }
            if (tab.equals("recent") || sections) {
                page(store, data, "recent", all, offset, count, userId, false);
            }
            return Endpoints.success(data);
        }
    }

    /** Puts the page of the list from offset as NAME_comments, and NAME_has_more. */
    private static void page(Store store, JSONObject data, String name, List<JSONObject> list, int offset, int count,
            long userId, boolean hot) throws JSONException {
        JSONArray page = new JSONArray();
        for (int i = offset; i < list.size() && i < offset + count; i++) {
            page.put(view(store, list.get(i), userId, hot));
        }
        data.put(name + "_comments", page).put(name + "_has_more", offset + count < list.size());
    }

    /** The users the viewer follows. */
    private static Set<Long> followed(Store store, long userId) throws JSONException {
        Set<Long> result = new HashSet<>();
        JSONArray follows = store.mainScreen.optJSONArray("followers");
        for (int i = 0; follows != null && i < follows.length(); i++) {
            if (follows.getJSONObject(i).optLong("follower_id") == userId) {
                result.add(follows.getJSONObject(i).getLong("user_id"));
            }
        }
        return result;
    }

    /** A comment as the viewer sees it: with its author and the viewer's vote. */
    private static JSONObject view(Store store, JSONObject comment, long userId, boolean hot) throws JSONException {
        long id = comment.getLong("id");
        long authorId = comment.optLong("user_id");
        JSONObject view = new JSONObject(comment.toString());
        if (authorId > 0) {
            // a web author (user id 0) keeps the stored name and its user_profile_url
            view.put("user_name", store.userField(authorId, "screen_name"))
                    .put("avatar_url", store.userField(authorId, "avatar_url"));
        }
        return view.put("user_digg", store.commentDiggs.getOrDefault(id, Collections.emptySet()).contains(userId))
                .put("user_bury", store.commentBuries.getOrDefault(id, Collections.emptySet()).contains(userId))
                .put("comment_type", hot ? 5 : 0);
    }

    private static Object post(Store store, ApiServer.Request request, JSONObject user) throws JSONException {
        if (user == null) {
            return Endpoints.error("session_expired");
        }
        String text = request.param("text") == null ? "" : request.param("text").trim();
        if (text.isEmpty()) {
            return Endpoints.error("empty_content");
        }
        synchronized (store) {
            JSONObject comment = store.addComment(request.longParam("group_id", 0), user.getLong("user_id"), text);
            return comment == null ? Endpoints.error("item_deleted")
                    : Endpoints.success(view(store, comment, user.getLong("user_id"), false));
        }
    }

    private static Object action(Store store, ApiServer.Request request, JSONObject user) throws JSONException {
        if (user == null) {
            return Endpoints.error("session_expired");
        }
        String action = request.param("action");
        if (!"digg".equals(action) && !"bury".equals(action)) {
            return Endpoints.error("unknown_action");
        }
        long commentId = request.longParam("comment_id", 0);
        long userId = user.getLong("user_id");
        synchronized (store) {
            JSONObject comment = store.comment(commentId);
            if (comment == null) {
                return Endpoints.error("not_found");
            }
            if (comment.optLong("user_id") == userId) {
                return Endpoints.error(action + "_self");
            }
            Set<Long> diggers = store.commentDiggs.computeIfAbsent(commentId, k -> new HashSet<>());
            Set<Long> buriers = store.commentBuries.computeIfAbsent(commentId, k -> new HashSet<>());
            if (diggers.contains(userId) || buriers.contains(userId)) {
                return Endpoints.error(diggers.contains(userId) ? "already_digg" : "already_bury");
            }
            String countKey = action + "_count";
            (action.equals("digg") ? diggers : buriers).add(userId);
            comment.put(countKey, comment.optInt(countKey) + 1);
            return Endpoints.success(new JSONObject().put("comment_id", commentId)
                    .put("digg_count", comment.optInt("digg_count")).put("bury_count", comment.optInt("bury_count")));
        }
    }
}
