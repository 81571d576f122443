// Part of the API server stand-in (the app's live server can't be had): see ApiServer and LiveRoomServer.
package standin.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The live API of the stand-in (paths under /live/): rooms and their members, chat, barrages, diggs,
 * gifts, profiles, follows, silencing, admins and reports, on {@link LiveRoomServer}'s data; what
 * happens in a room is relayed to its members. Answers {"status_code": 0, "data": ...}, or a code with
 * {"message", "prompt"}. Null for a path that is not one of them.
 */
final class LiveEndpoints {
    static final int NOT_LOGGED_IN = 20003;
    static final int NOT_ENOUGH_DIAMONDS = 30001;
    static final int ROOM_ENDED = 30003;
    static final int SILENCED = 50001;
    static final int NO_PERMISSION = 40001;
    static final int NOT_FOUND = 40004;
    static final int STREAM_BYTES = 600000;

    private LiveEndpoints() {
    }

    static Object dispatch(Store store, ApiServer.Request request, JSONObject user) throws JSONException {
        if (!request.path.startsWith("/live/")) {
            return null;
        }
        LiveRoomServer live = store.live;
        long viewerId = user == null ? 0 : user.getLong("user_id");
        String[] parts = request.path.substring("/live/".length()).split("/");
        if (parts.length == 2 && parts[0].equals("stream") && live.room(Long.parseLong(parts[1].replace(".flv", ""))) != null) {
            // the room's stream: a stand-in of STREAM_BYTES bytes (the player stand-in plays 100 bytes a millisecond)
            return new Endpoints.Raw(200, "video/x-flv", new byte[STREAM_BYTES]);
        }
        synchronized (store) {
            if (parts.length == 2 && parts[0].equals("room") && isNumber(parts[1])) {
                JSONObject room = live.room(Long.parseLong(parts[1]));
                return room == null ? error(NOT_FOUND, "room_not_found", "This live room is gone") : ok(room(store, room, viewerId));
            }
            if (parts.length == 3 && parts[0].equals("room") && parts[2].equals("members")) {
                long roomId = Long.parseLong(parts[1]);
                JSONArray users = new JSONArray();
                for (long id : live.viewers(roomId)) {
                    JSONObject viewer = live.user(id, viewerId, roomId);
                    if (viewer != null) {
                        users.put(viewer);
                    }
                }
                return ok(new JSONObject().put("count", live.memberCount(roomId)).put("users", users));
            }
            if (parts.length == 3 && parts[0].equals("user") && parts[2].equals("profile")) {
                JSONObject profile = live.user(Long.parseLong(parts[1]), viewerId, request.longParam("room_id", 0));
                return profile == null ? error(NOT_FOUND, "user_not_found", "No such user") : ok(profile);
            }
            if (parts.length == 3 && parts[0].equals("user") && parts[2].equals("tickets")) {
                return ok(new JSONObject().put("ranks", ranks(live, Long.parseLong(parts[1]))));
            }
            if (request.path.equals("/live/gift/list/")) {
                return ok(new JSONObject().put("gifts", new JSONArray(live.gifts)));
            }
            if (user == null) {
                return error(NOT_LOGGED_IN, "not_logged_in", "Log in first");
            }
            long roomId = request.longParam("room_id", 0);
            long userId = request.longParam("user_id", 0);
            switch (request.path) {
                case "/live/room/chat/":
                    return chat(live, roomId, viewerId, request.param("content"), false);
                case "/live/room/barrage/":
                    return chat(live, roomId, viewerId, request.param("content"), true);
                case "/live/room/digg/":
                    return digg(live, roomId, viewerId, (int) request.longParam("count", 1));
                case "/live/gift/send/":
                    return sendGift(live, roomId, viewerId, request.longParam("gift_id", 0));
                case "/live/user/follow/":
                case "/live/user/unfollow/":
                    if (live.user(userId, 0, 0) == null || userId == viewerId) {
                        return error(NOT_FOUND, "user_not_found", "No such user");
                    }
                    if (request.path.endsWith("/follow/")) {
                        live.follows.add(viewerId + ">" + userId);
                    } else {
                        live.follows.remove(viewerId + ">" + userId);
                    }
                    return ok(new JSONObject().put("follow_status", live.followStatus(viewerId, userId)));
                case "/live/user/report/":
                    live.reports.add(userId);
                    return ok(new JSONObject());
                case "/live/room/silence/":
                case "/live/room/unsilence/":
                    return silence(live, roomId, viewerId, userId, request.path.endsWith("/silence/"));
                case "/live/room/admin/":
                    return admin(live, roomId, viewerId, userId, request.longParam("admin", 0) == 1);
                default:
                    return error(NOT_FOUND, "not_found", "Not found");
            }
        }
    }

    /** A room as the feed and the live API send it. */
    static JSONObject room(Store store, JSONObject room, long viewerId) throws JSONException {
        LiveRoomServer live = store.live;
        long roomId = room.getLong("id");
        return new JSONObject().put("id", roomId).put("title", room.optString("title"))
                .put("owner", live.user(room.getLong("owner_id"), viewerId, roomId))
                .put("user_count", live.memberCount(roomId)).put("stream_url", room.optString("stream_url"))
                .put("share_url", "http://i.service.example/live/share/" + roomId + "/");
    }

    private static Object chat(LiveRoomServer live, long roomId, long viewerId, String content, boolean barrage)
            throws JSONException {
        if (live.room(roomId) == null) {
            return error(ROOM_ENDED, "room_ended", "The live has ended");
        }
        if (LiveRoomServer.set(live.silenced, roomId).contains(viewerId)) {
            return error(SILENCED, "silenced", "You are banned from chatting here");
        }
        if (content == null || content.trim().isEmpty()) {
            return error(NO_PERMISSION, "empty", "Say something first");
        }
        JSONObject from = live.user(viewerId, 0, 0);
        if (barrage) {
            long left = live.wallet(viewerId) - 1;
            if (left < 0) {
                return error(NOT_ENOUGH_DIAMONDS, "not_enough_diamonds", "Not enough diamonds");
            }
            live.diamonds.put(viewerId, left);
            JSONObject message = new JSONObject().put("chat_id", viewerId * 1000 + left).put("content", content).put("user_info", from);
            live.relay(roomId, "screen", message);
            return ok(new JSONObject().put("msg_id", message.getJSONObject("common").getLong("message_id")).put("chat_id", message.getLong("chat_id"))
                    .put("content", content).put("left_diamond", left));
        }
        JSONObject message = new JSONObject().put("content", content).put("user", from);
        live.relay(roomId, "chat", message);
        return ok(new JSONObject().put("msg_id", message.getJSONObject("common").getLong("message_id")).put("content", content));
    }

    /** Each user diggs in a colour of their own. */
    private static Object digg(LiveRoomServer live, long roomId, long viewerId, int count) throws JSONException {
        int[] colors = {0xffff5e5e, 0xffffd54f, 0xff4fc3f7, 0xff81c784, 0xffba68c8};
        int color = colors[(int) (viewerId % colors.length)];
        live.relay(roomId, "digg", new JSONObject().put("color", color).put("duration", 1).put("count", count)
                .put("user", live.user(viewerId, 0, 0)));
        return ok(new JSONObject().put("color", color));
    }

    private static Object sendGift(LiveRoomServer live, long roomId, long viewerId, long giftId) throws JSONException {
        JSONObject room = live.room(roomId);
        JSONObject gift = null;
        for (JSONObject candidate : live.gifts) {
            if (candidate.optLong("id") == giftId) {
                gift = candidate;
            }
        }
        if (room == null || gift == null) {
            return error(NOT_FOUND, "not_found", "No such gift");
        }
        long left = live.wallet(viewerId) - gift.getLong("diamond_count");
        if (left < 0) {
            return error(NOT_ENOUGH_DIAMONDS, "not_enough_diamonds", "Not enough diamonds");
        }
        live.diamonds.put(viewerId, left);
        long ownerId = room.getLong("owner_id");
        live.tickets.computeIfAbsent(ownerId, k -> new java.util.HashMap<>())
                .merge(viewerId, gift.getLong("diamond_count"), Long::sum);
        live.relay(roomId, "gift", new JSONObject().put("gift_id", giftId).put("repeat_count", 1)
                .put("fan_ticket_count", live.fanTickets(ownerId)).put("from_user", live.user(viewerId, 0, 0)));
        return ok(new JSONObject().put("left_diamond", left));
    }

    /** Only the room's owner or its admins silence; the member's state goes to the room (actions 3 and 4). */
    private static Object silence(LiveRoomServer live, long roomId, long viewerId, long userId, boolean on)
            throws JSONException {
        JSONObject room = live.room(roomId);
        if (room == null || (room.getLong("owner_id") != viewerId && !LiveRoomServer.set(live.admins, roomId).contains(viewerId))
                || userId == room.getLong("owner_id")) {
            return error(NO_PERMISSION, "no_permission", "You can't do that here");
        }
        if (on) {
            LiveRoomServer.set(live.silenced, roomId).add(userId);
        } else {
            LiveRoomServer.set(live.silenced, roomId).remove(userId);
        }
        live.relayMember(roomId, userId, on ? 3 : 4);
        return ok(new JSONObject());
    }

    /** Only the room's owner names admins; the change goes to the room (actions 5 and 6). */
    private static Object admin(LiveRoomServer live, long roomId, long viewerId, long userId, boolean on) throws JSONException {
        JSONObject room = live.room(roomId);
        if (room == null || room.getLong("owner_id") != viewerId) {
            return error(NO_PERMISSION, "no_permission", "Only the host can do that");
        }
        if (on) {
            LiveRoomServer.set(live.admins, roomId).add(userId);
        } else {
            LiveRoomServer.set(live.admins, roomId).remove(userId);
        }
        live.relayMember(roomId, userId, on ? 5 : 6);
        return ok(new JSONObject());
    }

    private static JSONArray ranks(LiveRoomServer live, long ownerId) throws JSONException {
        Map<Long, Long> byGiver = live.tickets.get(ownerId);
        List<Map.Entry<Long, Long>> entries = new ArrayList<>(byGiver == null ? new java.util.HashMap<Long, Long>().entrySet() : byGiver.entrySet());
        entries.sort((a, b) -> Long.compare(b.getValue(), a.getValue()));
        JSONArray ranks = new JSONArray();
        for (Map.Entry<Long, Long> entry : entries) {
            ranks.put(new JSONObject().put("user", live.user(entry.getKey(), 0, 0)).put("ticket_count", entry.getValue()));
        }
        return ranks;
    }

    private static boolean isNumber(String text) {
        return !text.isEmpty() && text.chars().allMatch(Character::isDigit);
    }

    private static JSONObject ok(Object data) throws JSONException {
        return new JSONObject().put("status_code", 0).put("data", data);
    }

    private static JSONObject error(int code, String message, String prompt) throws JSONException {
        return new JSONObject().put("status_code", code).put("data", new JSONObject().put("message", message).put("prompt", prompt));
    }
}
