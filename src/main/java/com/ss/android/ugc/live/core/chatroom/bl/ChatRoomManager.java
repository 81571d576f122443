/*
 * Starts the chat room's API requests through LiveApi.call, each with its own what code (12 room,
 * 2 chat, 18 barrage, 4 digg). One handler can therefore take several kinds of reply and tell them
 * apart by msg.what. The requests parse their JSON answers into Room, ChatResult, Barrage or a
 * colour. MessageBuilder can then turn the chat and barrage answers into the user's own messages.
 */
package com.ss.android.ugc.live.core.chatroom.bl;

import android.os.Handler;

import com.ss.android.ugc.live.core.app.api.JsonUtils;
import com.ss.android.ugc.live.core.app.api.LiveApi;
import com.ss.android.ugc.live.core.chatroom.model.Barrage;
import com.ss.android.ugc.live.core.chatroom.model.ChatResult;
import com.ss.android.ugc.live.core.chatroom.model.Room;

import org.json.JSONObject;

import java.util.concurrent.Callable;

/** The chat room's requests: the room, chat messages, barrages and diggs; each answers the handler. */
public class ChatRoomManager {
    /**
     * Eagerly built single instance; it holds no state, so every caller shares it.
     */
    private static final ChatRoomManager INSTANCE = new ChatRoomManager();

    public static ChatRoomManager getInstance() {
        return INSTANCE;
    }

    /** what 12: the Room. */
    public void queryRoom(Handler handler, final long roomId) {
        LiveApi.call(handler, 12, new Callable<Room>() {
            @Override
            public Room call() throws Exception {
                // The room id is part of the path: room 42 is read from room/42/.
                return JsonUtils.fromJson((JSONObject) LiveApi.get("room/" + roomId + "/"), Room.class);
            }
        });
    }

    /** what 2: the ChatResult. */
    public void sendChat(Handler handler, final long roomId, final String text) {
        LiveApi.call(handler, 2, new Callable<ChatResult>() {
            @Override
            public ChatResult call() throws Exception {
                return JsonUtils.fromJson((JSONObject) LiveApi.post("room/chat/", "room_id", roomId, "content", text),
                        ChatResult.class);
            }
        });
    }

    /** what 18: the Barrage. */
    public void sendBarrage(Handler handler, final String text, final long roomId) {
        LiveApi.call(handler, 18, new Callable<Barrage>() {
            @Override
            public Barrage call() throws Exception {
                return JsonUtils.fromJson((JSONObject) LiveApi.post("room/barrage/", "room_id", roomId, "content", text),
                        Barrage.class);
            }
        });
    }

    /** what 4: the colour the room gives the user's diggs. */
    public void digg(Handler handler, final long roomId, final int count) {
        LiveApi.call(handler, 4, new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                // Only the answer's "color" integer is kept, boxed into the Integer this request
                // returns.
                return ((JSONObject) LiveApi.post("room/digg/", "room_id", roomId, "count", count)).getInt("color");
            }
        });
    }
}
