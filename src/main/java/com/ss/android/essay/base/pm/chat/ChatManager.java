package com.ss.android.essay.base.pm.chat;

import com.ss.android.common.util.Logger;
import com.ss.android.common.util.NetworkUtils;
import com.ss.android.essay.base.app.AppData;
import com.ss.android.essay.base.db.EssayDatabase;
import com.ss.android.essay.base.pm.data.PmMessage;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** Private messages: pulls the ones the server has after the last pull and stores them with their sessions. */
public class ChatManager {
    private static final String TAG = "ChatManager";
    private static final String PULL_URL = "http://ib.service.example/neihan/pm/pull/v1/";
    private static final ChatManager INSTANCE = new ChatManager();

    private long cursor;
    private boolean pulling;
    private boolean pullAgain;

    public static ChatManager getInstance() {
        return INSTANCE;
    }

    /** Starts one pull off the calling thread; a call while a pull runs has one more pull follow it. */
    public synchronized void pullMessages() {
        if (pulling) {
            pullAgain = true;
            return;
        }
        pulling = true;
        new Thread("PmPull") {
            @Override
            public void run() {
                try {
                    pull();
                } finally {
                    synchronized (ChatManager.this) {
                        pulling = false;
                        if (pullAgain) {
                            pullAgain = false;
                            pullMessages();
                        }
                    }
                }
            }
        }.start();
    }

    private void pull() {
        try {
            String response = NetworkUtils.executeGet(-1, PULL_URL + "?cursor=" + cursor);
            JSONObject json = new JSONObject(response);
            if (!"success".equals(json.optString("message"))) {
                Logger.w(TAG, "pull messages error: " + response);
                return;
            }
            JSONObject data = json.getJSONObject("data");
            JSONArray array = data.optJSONArray("messages");
            List<PmMessage> messages = new ArrayList<>();
            for (int i = 0; array != null && i < array.length(); i++) {
                messages.add(parseMessage(array.getJSONObject(i)));
            }
            if (!messages.isEmpty()) {
                EssayDatabase.getInstance(AppData.getInstance().context).insertPmMessages(messages);
            }
            cursor = data.optLong("cursor", cursor);
        } catch (Exception e) {
            Logger.w(TAG, "pull messages exception: " + e);
        }
    }

    private static PmMessage parseMessage(JSONObject json) {
        PmMessage message = new PmMessage();
        message.id = json.optLong("id");
        message.contentType = json.optInt("content_type", 1);
        message.text = json.optString("text");
        message.sendTime = json.optLong("send_time");
        message.modifyTime = json.optLong("modify_time");
        message.status = json.optInt("status");
        message.fromType = json.optInt("from_type");
        message.fromUser = parseUser(json.optJSONObject("from_user"));
        message.fromId = message.fromUser.userId;
        message.toType = json.optInt("to_type");
        message.toUser = parseUser(json.optJSONObject("to_user"));
        message.toId = message.toUser.userId;
        JSONObject content = json.optJSONObject("content");
        message.contentJson = content != null ? content.toString() : null;
        return message;
    }

    private static PmMessage.PmUser parseUser(JSONObject json) {
        PmMessage.PmUser user = new PmMessage.PmUser();
        if (json != null) {
            user.userId = json.optLong("user_id");
            user.name = json.optString("name");
            user.avatar = json.optString("avatar_url");
        }
        return user;
    }
}
