/*
 * Keeps one chat socket and the room the app is in. enterRoom records the room and opens the
 * connection. The enter command goes out at once if the connection is already open; otherwise it
 * goes out when EventBus posts the OPENED status for this connection's key, and again after a
 * login. Incoming socket text is parsed by MessageBuilder, dropped unless it belongs to the
 * current room, and posted to the main thread for every registered MessageListener. A room id of 0
 * means no room, and no command is sent for it.
 */
package com.ss.android.ugc.live.core.chatroom.bl;

import android.os.Handler;
import android.os.Looper;

import com.ss.android.common.util.Logger;
import com.ss.android.ugc.live.core.chatroom.model.message.BaseMessage;
import com.ss.android.ugc.live.core.ui.account.event.LoginEvent;
import com.ss.android.ugc.live.core.user.manager.UserManager;
import com.ss.android.websocket.ws.WebSocketManager;
import com.ss.android.websocket.ws.WebSocketStatus;
import com.ss.android.websocket.ws.output.ReceivedMsgEvent;
import com.ss.android.websocket.ws.output.WebSocketStatusEvent;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import de.greenrobot.event.EventBus;

/**
 * The chat room's socket: one connection to the room server (through WebSocketManager), on which the
 * app enters and leaves the room it shows ({"cmd": "enter"/"leave", "room_id", "user_id"}). The room's
 * messages that come back are parsed and handed, on the main thread, to the listeners (the presenters).
 */
public class ChatRoomSocketManager {
    static final String URL = "ws://ib.service.example/neihan/chatroom/ws/";
    private static final String TAG = "ChatRoomSocket";
    private static final ChatRoomSocketManager INSTANCE = new ChatRoomSocketManager();

    /** Gets the messages of the room entered. */
    public interface MessageListener {
        void onMessage(BaseMessage message);
    }

    /**
     * Listeners call into views, while socket events may come on other threads, so delivery is
     * posted through this handler.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write lets a listener release itself during delivery, and lets registration happen
     * from any thread, without breaking the loop.
     */
    private final List<MessageListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Both fields are written by callers and read in EventBus callbacks, so they are volatile for
     * visibility across threads.
     */
    private volatile String socketKey;
    private volatile long roomId;

    private ChatRoomSocketManager() {
        // The singleton never unregisters, so its onEvent methods keep receiving for as long as it
        // exists.
        EventBus.getDefault().register(this);
    }

    public static ChatRoomSocketManager getInstance() {
        return INSTANCE;
    }

    public String getSocketKey() {
        return socketKey;
    }

    /** Opens the connection unless it is open or opening. */
    public void connect() {
        // The returned key identifies this connection in status and message events; the handlers
        // below ignore events with any other key.
        socketKey = WebSocketManager.INSTANCE.openConnection(URL);
        if (WebSocketManager.INSTANCE.getConnectState(socketKey) == WebSocketStatus.ConnectState.OPENED) {
            sendCommand("enter", roomId);
        }
    }

    public void enterRoom(long roomId) {
        this.roomId = roomId;
        connect();
    }

    public void leaveRoom(long roomId) {
        if (this.roomId == roomId) {
            sendCommand("leave", roomId);
            // The leave goes out before the reset, since sendCommand skips a room id of 0 or less.
            // The reset then keeps later status or login events from entering the old room again.
            this.roomId = 0;
        }
    }

    public void addMessageListener(MessageListener listener) {
        listeners.add(listener);
    }

    public void removeMessageListener(MessageListener listener) {
        listeners.remove(listener);
    }

    private void sendCommand(String cmd, long roomId) {
        // There is nothing to send without a room or an opened connection.
        if (roomId <= 0 || socketKey == null) {
            return;
        }
        try {
            JSONObject command = new JSONObject().put("cmd", cmd).put("room_id", roomId)
                    .put("user_id", UserManager.getInstance().getCurUserId());
            WebSocketManager.INSTANCE.sendMessage(socketKey, command.toString());
        } catch (JSONException e) {
            Logger.w(TAG, e.toString());
        }
    }

    public void onEvent(WebSocketStatusEvent event) {
        // Fires on every OPENED status for this key, so a reconnect enters the room again.
        if (event.key != null && event.key.equals(socketKey) && event.status == WebSocketStatus.ConnectState.OPENED) {
            sendCommand("enter", roomId);
        }
    }

    /** A viewer who logs in inside the room enters it again, now as the user. */
    public void onEvent(LoginEvent event) {
        sendCommand("enter", roomId);
    }

    public void onEvent(ReceivedMsgEvent event) {
        if (event.key == null || !event.key.equals(socketKey)) {
            return;
        }
        final BaseMessage message;
        try {
            message = MessageBuilder.parse(new JSONObject(event.text));
        } catch (JSONException e) {
            Logger.w(TAG, "bad message " + event.text);
            return;
        }
        // Only messages for the current room pass; after leaveRoom the field is 0, so late
        // messages from the room just left are dropped.
        if (message == null || message.getBaseMessage().roomId != roomId) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (MessageListener listener : listeners) {
                    listener.onMessage(message);
                }
            }
        });
    }
}
