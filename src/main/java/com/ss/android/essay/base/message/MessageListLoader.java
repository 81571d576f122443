package com.ss.android.essay.base.message;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ss.android.common.util.Logger;
import com.ss.android.common.util.NetworkUtils;
import com.ss.android.essay.base.message.callback.MessageCallback;
import com.ss.android.sdk.app.SessionManager;

import org.json.JSONObject;

import java.lang.ref.WeakReference;

/**
 * Loads one type of the user's message list (AppData keeps one per type, and one for notifications):
 * refresh asks the server for the list's unread count, and the user's unread count over all lists,
 * which goes to the callback.
 */
public class MessageListLoader {
    static final String UNREAD_COUNT_URL = "http://isub.service.example/2/essay/zone/message/unread_count/";

    private final Context context;
    private final boolean notification;
    private final int type;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private WeakReference<MessageCallback> callbackRef = new WeakReference<>(null);
    private int unreadCount;
    private boolean refreshing;

    public MessageListLoader(Context context, boolean notification, int type) {
        this.context = context.getApplicationContext();
        this.notification = notification;
        this.type = type;
    }

    /** The callback is held weakly (this loader outlives the screens): its owner keeps it. */
    public void setCallback(MessageCallback callback) {
        callbackRef = new WeakReference<>(callback);
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    /** Asks the server for the unread counts, when signed in and no request is running. */
    public void refresh() {
        if (refreshing || !SessionManager.getInstance().isLogin() || !NetworkUtils.isNetworkAvailable(context)) {
            return;
        }
        refreshing = true;
        new Thread("MessageUnread-" + type) {
            @Override
            public void run() {
                int unread = -1;
                int total = 0;
                try {
                    JSONObject json = new JSONObject(NetworkUtils.executeGet(-1, UNREAD_COUNT_URL + "?type=" + type));
                    if ("success".equals(json.optString("message"))) {
                        JSONObject data = json.getJSONObject("data");
                        unread = data.optInt("unread_count");
                        total = data.optInt("total_unread");
                    }
                } catch (Exception e) {
                    Logger.w("MessageListLoader", "unread count exception: " + e);
                }
                final int listUnread = unread;
                final int totalUnread = total;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        refreshing = false;
                        if (listUnread < 0) {
                            return;
                        }
                        unreadCount = listUnread;
                        MessageCallback callback = callbackRef.get();
                        if (callback != null) {
                            callback.onUnreadCountChanged(totalUnread);
                        }
                    }
                });
            }
        }.start();
    }
}
