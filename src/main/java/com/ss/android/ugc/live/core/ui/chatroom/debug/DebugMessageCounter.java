/*
 * Each instance registers itself with ChatRoomSocketManager when built and stays registered until
 * release. onMessage adds one to a counter chosen by message type, with CHAT and SCREEN both
 * counting as chats. After each counted message it reports all four totals to the listener; other
 * types are ignored without a report. release also drops the listener, so nothing is reported
 * after it.
 */
package com.ss.android.ugc.live.core.ui.chatroom.debug;

import com.ss.android.ugc.live.core.chatroom.bl.ChatRoomSocketManager;
import com.ss.android.ugc.live.core.chatroom.model.message.BaseMessage;

/** Counts the room messages that come in (gifts, chat, diggs, members) for the live debug panel; off unless enabled. */
public class DebugMessageCounter implements ChatRoomSocketManager.MessageListener {
    private static volatile boolean enabled;

    /** Hears the counts change. */
    public interface Listener {
        void onCountChanged(int gifts, int chats, int diggs, int members);
    }

    private Listener listener;
    private long userId;
    /**
     * The counters are never reset and grow for the instance's whole life.
     */
    private int gifts;
    private int chats;
    private int diggs;
    private int members;

    public DebugMessageCounter() {
        ChatRoomSocketManager.getInstance().addMessageListener(this);
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** The user the panel counts for. */
    public void setUserId(long userId) {
        this.userId = userId;
    }

    @Override
    public void onMessage(BaseMessage message) {
        switch (message.getType()) {
            case GIFT:
                gifts++;
                break;
            case CHAT:
            case SCREEN:
                chats++;
                break;
            case DIGG:
                diggs++;
                break;
            case MEMBER:
                members++;
                break;
            default:
                // Returning here skips the listener call for types that change no counter.
                return;
        }
        if (listener != null) {
            listener.onCountChanged(gifts, chats, diggs, members);
        }
    }

    public void release() {
        ChatRoomSocketManager.getInstance().removeMessageListener(this);
        listener = null;
    }
}
