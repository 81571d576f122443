/*
 * Maps room-server JSON to the matching BaseMessage subclass by its "method" field. It also wraps
 * the live API's answers to the user's own chat and barrage into the same message types, stamped
 * with the current user. The text list can then show them like messages from the room.
 */
package com.ss.android.ugc.live.core.chatroom.bl;

import com.ss.android.ugc.live.core.app.api.JsonUtils;
import com.ss.android.ugc.live.core.chatroom.model.Barrage;
import com.ss.android.ugc.live.core.chatroom.model.ChatResult;
import com.ss.android.ugc.live.core.chatroom.model.message.BaseMessage;
import com.ss.android.ugc.live.core.chatroom.model.message.ChatMessage;
import com.ss.android.ugc.live.core.chatroom.model.message.ControlMessage;
import com.ss.android.ugc.live.core.chatroom.model.message.DiggMessage;
import com.ss.android.ugc.live.core.chatroom.model.message.GiftMessage;
import com.ss.android.ugc.live.core.chatroom.model.message.MemberMessage;
import com.ss.android.ugc.live.core.chatroom.model.message.ScreenMessage;
import com.ss.android.ugc.live.core.user.manager.UserManager;

import org.json.JSONObject;

/** Builds room messages: from the room server's JSON, and from the answers to what the user sent. */
public class MessageBuilder {

    /** The message the JSON describes ({"method": ..., "common": {...}, fields}), or null for an unknown method. */
    public static BaseMessage parse(JSONObject json) {
        BaseMessage.MessageType type = BaseMessage.MessageType.of(json.optString("method"));
        // A method that no MessageType knows, or a missing one, yields null, and
        // ChatRoomSocketManager drops such messages.
        if (type == null) {
            return null;
        }
        switch (type) {
            case CHAT:
                return JsonUtils.fromJson(json, ChatMessage.class);
            case GIFT:
                return JsonUtils.fromJson(json, GiftMessage.class);
            case DIGG:
                return JsonUtils.fromJson(json, DiggMessage.class);
            case MEMBER:
                return JsonUtils.fromJson(json, MemberMessage.class);
            case SCREEN:
                return JsonUtils.fromJson(json, ScreenMessage.class);
            // Every other type is handled above, so only CONTROL reaches here.
            default:
                return JsonUtils.fromJson(json, ControlMessage.class);
        }
    }

    /** The user's own chat message, as the room got it. */
    public static ChatMessage buildChatMessage(long roomId, ChatResult result) {
        // The answer's msgId becomes the message id, which lets TextMessagePresenter skip the same
        // message if the room sends it back with that id.
        return new ChatMessage(roomId, result.getMsgId(), result.getContent(), UserManager.getInstance().getCurUser());
    }

    /** The user's own barrage, as the room got it. */
    public static ScreenMessage buildScreenMessage(long roomId, Barrage barrage) {
        // Keeps the barrage's chatId apart from its msgId; only msgId becomes the header's message
        // id used for de-duplication.
        return new ScreenMessage(roomId, barrage.getMsgId(), barrage.getChatId(), barrage.getContent(),
                UserManager.getInstance().getCurUser());
    }
}
