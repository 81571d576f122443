/*
 * Process-wide singleton whose only operation passes the connect request on to
 * ChatRoomSocketManager's shared instance; it holds no state of its own.
 */
package com.ss.android.ugc.live.core.chatroom.ws;

import com.ss.android.ugc.live.core.chatroom.bl.ChatRoomSocketManager;

/** The live chat room's connection, kept open by the app (see AppData.connectChatRoom). */
public class WebSocketManager {
    /**
     * Created when the class loads, so getInstance never returns null.
     */
    private static final WebSocketManager INSTANCE = new WebSocketManager();

    public static WebSocketManager getInstance() {
        return INSTANCE;
    }

    /** Opens the chat room's socket unless it is open or opening. */
    public void connect() {
        ChatRoomSocketManager.getInstance().connect();
    }
}
