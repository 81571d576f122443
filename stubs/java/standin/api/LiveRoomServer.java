// Part of the API server stand-in: the live rooms' game-like room server (can't be had), a plain stand-in keeping rooms, members and follows in memory and relaying over a websocket.
package standin.api;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The live rooms: seeded from the seed's "live" key (rooms with their owner and viewers, live-only users,
 * gifts, wallets), changed by {@link LiveEndpoints}. Its websocket (on 127.0.0.1, address in the system
 * property "essay.ws.server", which the app's WebSocketManager reads) takes members' "enter"/"leave"
 * commands and relays each room's messages (chat, barrage, digg, gift, member changes) to the members
 * in it as {"method", "common": {"message_id", "room_id"}, ...}.
 */
public final class LiveRoomServer extends WebSocketServer {
    public static final String ADDRESS_PROPERTY = "essay.ws.server";

    private final Store store;
    final List<JSONObject> rooms = new ArrayList<>();
    final List<JSONObject> liveUsers = new ArrayList<>();
    final List<JSONObject> gifts = new ArrayList<>();
    final Map<Long, Long> diamonds = new HashMap<>();
    /** Follows as "follower>followed". */
    final Set<String> follows = new HashSet<>();
    final Map<Long, Set<Long>> silenced = new HashMap<>();
    final Map<Long, Set<Long>> admins = new HashMap<>();
    /** Owner id to giver id to fan tickets given. */
    final Map<Long, Map<Long, Long>> tickets = new HashMap<>();
    final List<Long> reports = new ArrayList<>();
    private final Map<WebSocket, long[]> members = new LinkedHashMap<>();
    private final CountDownLatch started = new CountDownLatch(1);

    LiveRoomServer(Store store, JSONObject seed) throws JSONException {
        super(new InetSocketAddress("127.0.0.1", 0));
        this.store = store;
        JSONObject live = seed.optJSONObject("live");
        if (live == null) {
            return;
        }
        Store.addAll(rooms, live.optJSONArray("rooms"));
        Store.addAll(liveUsers, live.optJSONArray("users"));
        Store.addAll(gifts, live.optJSONArray("gifts"));
        JSONObject wallets = live.optJSONObject("diamonds");
        for (java.util.Iterator<String> keys = wallets == null ? null : wallets.keys(); keys != null && keys.hasNext(); ) {
            String key = keys.next();
            diamonds.put(Long.parseLong(key), wallets.getLong(key));
        }
        JSONArray seedFollows = live.optJSONArray("follows");
        for (int i = 0; seedFollows != null && i < seedFollows.length(); i++) {
            follows.add(seedFollows.getString(i));
        }
        for (JSONObject room : rooms) {
            JSONArray roomAdmins = room.optJSONArray("admins");
            for (int i = 0; roomAdmins != null && i < roomAdmins.length(); i++) {
                set(admins, room.getLong("id")).add(roomAdmins.getLong(i));
            }
        }
    }

    static Set<Long> set(Map<Long, Set<Long>> map, long key) {
        return map.computeIfAbsent(key, k -> new HashSet<>());
    }

    /** Starts the websocket and points the app at it. */
    void begin() {
        setReuseAddr(true);
        start();
        try {
            started.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        System.setProperty(ADDRESS_PROPERTY, "127.0.0.1:" + getPort());
    }

    void end() {
        System.clearProperty(ADDRESS_PROPERTY);
        try {
            stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    // ------------------------------------------------------------------ data

    JSONObject room(long roomId) {
        for (JSONObject room : rooms) {
            if (room.optLong("id") == roomId) {
                return room;
            }
        }
        return null;
    }

    /** The user as the live API sends them; the viewer (0: nobody) and room (0: none) add follow and room fields. */
    JSONObject user(long userId, long viewerId, long roomId) throws JSONException {
        JSONObject app = store.user(userId);
        JSONObject extra = null;
        for (JSONObject liveUser : liveUsers) {
            if (liveUser.optLong("id") == userId) {
                extra = liveUser;
            }
        }
        if (app == null && extra == null) {
            return null;
        }
        // an app user is named by the account name, as the app's session names its own user
        String name = extra != null && extra.has("nickname") ? extra.getString("nickname") : app.optString("name");
        String avatar = extra != null && extra.has("avatar_url") ? extra.getString("avatar_url") : app.optString("avatar_url");
        int followers = 0;
        int following = 0;
        for (String follow : follows) {
            if (follow.endsWith(">" + userId)) {
                followers++;
            }
            if (follow.startsWith(userId + ">")) {
                following++;
            }
        }
        long given = 0;
        for (Map<Long, Long> byGiver : tickets.values()) {
            Long count = byGiver.get(userId);
            given += count == null ? 0 : count;
        }
        JSONObject user = new JSONObject().put("id", userId).put("nickname", name)
                .put("signature", extra != null ? extra.optString("signature") : app.optString("description"))
                .put("avatar_thumb", new JSONObject().put("uri", avatar).put("urls", new JSONArray().put(avatar)))
                .put("verified", extra != null && extra.optBoolean("verified"))
                .put("fan_ticket_count", fanTickets(userId))
                .put("follow_status", followStatus(viewerId, userId))
                .put("stats", new JSONObject().put("following_count", following).put("follower_count", followers)
                        .put("diamond_consumed_count", given));
        if (viewerId == userId && viewerId != 0) {
            user.put("diamond_count", wallet(userId));
        }
        JSONObject room = room(roomId);
        if (room != null) {
            boolean viewerManages = viewerId != 0 && (room.getLong("owner_id") == viewerId || set(admins, roomId).contains(viewerId));
            user.put("room_attrs", new JSONObject().put("admin_flag", set(admins, roomId).contains(userId) ? 1 : 0)
                    .put("silence_flag", set(silenced, roomId).contains(userId) ? 1 : 0));
            user.put("self_attrs", new JSONObject().put("silence_permission", viewerManages && userId != viewerId ? 1 : 0));
        }
        return user;
    }

    long fanTickets(long ownerId) {
        long total = 0;
        for (JSONObject room : rooms) {
            if (room.optLong("owner_id") == ownerId) {
                total += room.optLong("fan_ticket_count");
            }
        }
        Map<Long, Long> byGiver = tickets.get(ownerId);
        for (long count : byGiver == null ? new ArrayList<Long>() : byGiver.values()) {
            total += count;
        }
        return total;
    }

    /** 0 not followed, 1 followed, 2 following each other. */
    int followStatus(long followerId, long userId) {
        if (followerId == 0 || !follows.contains(followerId + ">" + userId)) {
            return 0;
        }
        return follows.contains(userId + ">" + followerId) ? 2 : 1;
    }

    long wallet(long userId) {
        Long count = diamonds.get(userId);
        return count == null ? 0 : count;
    }

    /** The room's viewers: the seeded ones and the members connected now, each once. */
    List<Long> viewers(long roomId) throws JSONException {
        Set<Long> ids = new java.util.LinkedHashSet<>();
        JSONObject room = room(roomId);
        JSONArray seeded = room == null ? null : room.optJSONArray("viewers");
        for (int i = 0; seeded != null && i < seeded.length(); i++) {
            ids.add(seeded.getLong(i));
        }
        synchronized (members) {
            for (long[] member : members.values()) {
                if (member[0] == roomId && member[1] != 0) {
                    ids.add(member[1]);
                }
            }
        }
        return new ArrayList<>(ids);
    }

    int memberCount(long roomId) throws JSONException {
        int anonymous = 0;
        synchronized (members) {
            for (long[] member : members.values()) {
                if (member[0] == roomId && member[1] == 0) {
                    anonymous++;
                }
            }
        }
        return viewers(roomId).size() + anonymous;
    }

    // ------------------------------------------------------------------ relay

    /** Sends a message of the room to every member in it. */
    void relay(long roomId, String method, JSONObject message) throws JSONException {
        message.put("method", method).put("common", new JSONObject().put("message_id", store.newId()).put("room_id", roomId));
        String text = message.toString();
        List<WebSocket> targets = new ArrayList<>();
        synchronized (members) {
            for (Map.Entry<WebSocket, long[]> entry : members.entrySet()) {
                if (entry.getValue()[0] == roomId) {
                    targets.add(entry.getKey());
                }
            }
        }
        for (WebSocket socket : targets) {
            if (socket.isOpen()) {
                socket.send(text);
            }
        }
    }

    void relayMember(long roomId, long userId, int action) throws JSONException {
        synchronized (store) {
            JSONObject user = user(userId, 0, 0);
            relay(roomId, "member", new JSONObject().put("action", action).put("count", memberCount(roomId))
                    .put("user", user == null ? JSONObject.NULL : user).put("set_to_admin", action == 5));
        }
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        synchronized (members) {
            members.put(conn, new long[] {0, 0});
        }
    }

    @Override
    public void onMessage(WebSocket conn, String text) {
        try {
            JSONObject command = new JSONObject(text);
            long roomId = command.optLong("room_id");
            long userId = command.optLong("user_id");
            long[] left;
            synchronized (members) {
                left = members.get(conn);
                members.put(conn, "enter".equals(command.optString("cmd")) ? new long[] {roomId, userId} : new long[] {0, 0});
            }
            if (left != null && left[0] != 0 && left[0] != roomId) {
                relayMember(left[0], left[1], 2);
            }
            if ("enter".equals(command.optString("cmd")) && userId != 0) {
                relayMember(roomId, userId, 1);
            } else if ("leave".equals(command.optString("cmd")) && left != null && left[0] != 0) {
                relayMember(left[0], left[1], 2);
            }
        } catch (JSONException e) {
            conn.send("{\"method\":\"error\"}");
        }
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        long[] left;
        synchronized (members) {
            left = members.remove(conn);
        }
        try {
            if (left != null && left[0] != 0 && left[1] != 0) {
                relayMember(left[0], left[1], 2);
            }
        } catch (JSONException ignored) {
        }
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
    }

    @Override
    public void onStart() {
        started.countDown();
    }
}
